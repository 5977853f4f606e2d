/*
 * One review: its text and its mark, held as a float.
 */
package ru.welsavik.alcochecker.data.model.response.md;

public class ProductReview {
    public String text;
    public float mark;
}
