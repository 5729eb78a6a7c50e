/*
 * Defines the list source a shop screen reads: entry count, per-entry text, quantity bounds,
 * purchase and summary strings, with entries 0 and 4 reported as disabled by default.
 */
package com.obvilio.other;

public abstract class ItemListModel
{

    public abstract int getCount();

    public abstract String getDescription(int index);

    public boolean isEnabled(int i)
    {
        switch(i)
        {
            case 0:
            case 4:
                return false;

            default:
                return true;
        }
    }

    public abstract int getMinQuantity(int index);

    public abstract int getMaxAffordable(int i);

    public abstract String purchase(int index, int count);

    public abstract String[] getItemDetails(int i);

    public abstract String[] getPurchaseSummary(int index, int count);

    public abstract void loadItems();

    protected static int maxVisibleRows = 4;
    /**
     * Shared three-slot array that implementations fill and return, so each call overwrites the
     * previous result; callers copy the values they need before calling again.
     */
    public static String textBuffer[] = new String[3];

}
