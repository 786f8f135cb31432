/*
 * Holds a fixed summary of one random list: its item count, name, page name, index within that
 * page and keywords. It also offers a case-insensitive ordering by name.
 */
package com.cyrilin.rpggenerator.Model;

import java.util.Comparator;

/**
 * Summary of one random list: its item count, name, page, index in that page and keywords.
 */
public class RandomList {
    private final int amount;
    private final String name;
    private final String source;
    private final int pos;
    private final String keywords;

    /**
     * Compares names while ignoring case. Names that differ only in case compare as equal, and
     * List.sort, being stable, keeps such names in their input order.
     */
    public static final Comparator<RandomList> BY_NAMEASC = (one, two) -> one.getName().compareToIgnoreCase(two.getName());

    public RandomList(int amount, String name, String source, int pos, String keywords) {
        this.amount = amount;
        this.name = name;
        this.source = source;
        this.pos = pos;
        this.keywords = keywords;
    }

    public int getAmount() {
        return amount;
    }

    public String getName() {
        return name;
    }

    public String getSource() {
        return source;
    }

    public int getPos() {
        return pos;
    }

    public String getKeywords() {
        return keywords;
    }
}
