package ru.welsavik.alcochecker.data.model.response.md;

public class UserProductMark {
    public ProductMark productMark;
    /**
     * This device's own review, or null when it has none.
     */
    public ProductReview productReview;

    public static class ProductMark {
        public float averageMark;
        public int totalVoices;
        public boolean hasTextReviews;
        public int productId;
    }
}
