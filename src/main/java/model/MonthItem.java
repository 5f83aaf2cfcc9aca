/*
 * Immutable billing-list entry pairing a display name with a month number and a year, all fixed in
 * the constructor.
 */
package model;

/** A month of the billing report list. */
public class MonthItem {
    private final String monthName;
    /**
     * Stored beside monthName so code can use the number without parsing the text.
     */
    private final int monthNumber;
    private final int year;

    public MonthItem(String monthName, int monthNumber, int year) {
        this.monthName = monthName;
        this.monthNumber = monthNumber;
        this.year = year;
    }

    public String getMonthName() {
        return monthName;
    }

    public int getMonthNumber() {
        return monthNumber;
    }

    public int getYear() {
        return year;
    }
}
