package com.obvilio.other;

public abstract class ItemListModel
{

    public abstract int getCount();

    public abstract String getName(int i);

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

    public abstract int getBonus(int i);

    public abstract int getMaxAffordable(int i);

    public abstract String purchase(int i, int j);

    public abstract String[] getItemDetails(int i);

    public abstract String[] getPurchaseSummary(int i, int j);

    public abstract void loadItems();

    protected static int maxVisibleRows = 4;
    public static String textBuffer[] = new String[3];

}
