/*
 * Runs a 240 by 320 shop screen over an ItemListModel. The constructor binds the model, copies
 * each entry's name, price text and description into arrays, and splits them into pages by how
 * many rows fit the list area. Each paint call draws the current page and then, depending on
 * screenState, polls keys for the list (0), draws and polls the quantity popup (1) or renders the
 * result dialog (2). Confirming a quantity calls the model's purchase, whose message opens the
 * dialog. Closing that dialog through onStep reloads all arrays, so the gold and the list reflect
 * the purchase.
 */
package com.obvilio.other;

import com.obvilio.game.GameConfig;
import com.obvilio.game.GameState;
import com.obvilio.game.SaveState;
import com.obvilio.gameUtil.Dialog;
import com.obvilio.gameUtil.IntListener;
import com.obvilio.gameUtil.Listener;
import com.obvilio.gameUtil.MenuScreen;
import com.obvilio.util.RandomUtil;

import javax.microedition.lcdui.Graphics;

public class ShopScreen implements IntListener, Listener
{

    /**
     * Picks one shop title for types 0 to 4. Any other value leaves titleLines unchanged, which is
     * null if it was never set.
     */
    public void setTitle(int shopType)
    {
        switch(shopType)
        {
            case 0: 
                titleLines = (new String[] {
                        GameConfig.shopTitles[0]
                });
                break;

            case 1: 
                titleLines = (new String[] {
                        GameConfig.shopTitles[1]
                });
                break;

            case 2: 
                titleLines = (new String[] {
                        GameConfig.shopTitles[2]
                });
                break;

            case 3: 
                titleLines = (new String[] {
                        GameConfig.shopTitles[3]
                });
                break;

            case 4: 
                titleLines = (new String[] {
                        GameConfig.shopTitles[4]
                });
                break;

            default:
                break;
        }
    }

    /**
     * Static and tied to no screen instance; it adds one of each of item ids 4, 8 and 46 to the
     * save state.
     */
    public static void enableFeatures()
    {
        SaveState ed = SaveState.getInstance();
        ed.addItems(4, 1);
        ed.addItems(8, 1);
        ed.addItems(46, 1);
    }

    /**
     * Static; it adds one to each of tallies 44, 52, 59 and 66 in the save state.
     */
    public static void disableFeatures()
    {
        SaveState ed = SaveState.getInstance();
        ed.addTallies(44, 1);
        ed.addTallies(52, 1);
        ed.addTallies(59, 1);
        ed.addTallies(66, 1);
    }

    /**
     * Drops the popup reference; the quantity handlers call this after both confirm and back.
     */
    public void onDismiss()
    {
        menuScreen = null;
    }

    public void onChoice(int i)
    {
    }

    /**
     * Called when the info dialog finishes. It clears the dialog and reloads data, which already
     * returns the screen to list state.
     */
    public void onStep(int stepIndex)
    {
        infoDialog = null;
        reloadData();
        switch(screenState)
        {
            case 2: 
                setIdleState();
                break;

            default:
                break;
        }
    }

    /**
     * Rows per page come from the list height. For example, a line height of 20 gives pageSize 140
     * / 20 = 7, listY 50 and detailHeight 320 - 236 - 5 - 20 = 59.
     */
    private void initListLayout()
    {
        listMarginX = 12;
        rowHeight = RandomUtil.lineHeight;
        listY = RandomUtil.lineHeight + 30;
        listHeight = 140;
        pageSize = listHeight / rowHeight;
        pageNames = new String[pageSize];
        detailX = 24;
        detailY = 236;
        detailHeight = 320 - detailY - 5 - RandomUtil.lineHeight;
    }

    /**
     * Computes popup and panel geometry in a fixed 240 by 320 frame. The three summary lines start
     * at y 94 and are spaced one line height apart.
     */
    private final void initPanelLayout()
    {
        topMargin = 24;
        headerHeight = 192;
        int secondRowY = 24 + RandomUtil.lineHeight;
        int cellY = secondRowY + RandomUtil.lineHeight;
        pageStartY = secondRowY;
        spacing = 5;
        footerY = 234 - RandomUtil.charWidth * 4;
        cellSize = RandomUtil.lineHeight;
        // A size divided by itself, so columns is 1 whenever the line height is nonzero, and
        // page-range stepping moves one item at a time.
        columns = cellSize / cellSize;
        selectorY = cellY + ((columns * cellSize) >> 1);
        panelWidth = 120;
        panelHeight = RandomUtil.lineHeight * 5;
        // Centres the panel, e.g. (240 - 120) >> 1 = 60, and with line height 20, panelY = (320 -
        // 100) >> 1 = 110.
        panelX = (240 - panelWidth) >> 1;
        panelY = (320 - panelHeight) >> 1;
        int panelPadding = RandomUtil.lineHeight;
        lineY1 = 94;
        lineY2 = lineY1 + panelPadding;
        lineY3 = lineY2 + panelPadding;
        frameCounter = 0;
    }

    /**
     * Input is polled inside painting, once per frame, after the list page is drawn, so each
     * state's handler sees the frame it just drew.
     */
    public final void paint(Graphics g)
    {
        drawListPage(g);
        g.setClip(0x0, 0x0, 240, 320);
        switch(screenState)
        {
            case 0: 
                handleListInput();
                RandomUtil.drawSoftKeys(g, 21);
                break;

            case 1: 
                menuScreen.paint(g);
                drawQuantityPanel(g);
                handleQuantityInput();
                RandomUtil.drawSoftKeys(g, 21);
                break;

            case 2: 
                drawInfo(g);
                break;

            default:
                break;
        }
    }

    private final void goBack()
    {
        GameState.getInstance().resume();
    }

    private final int getSelectedIndex()
    {
        return selectedIndex;
    }

    /**
     * initListLayout must come before reloadData, because reloadData and refreshPage divide and
     * take remainders by pageSize, which is 0 until the layout sets it. The selection is reset to
     * the first entry only after loading.
     */
    private final void bindDataSource(ItemListModel ds)
    {
        dataSource = ds;
        initListLayout();
        reloadData();
        initPanelLayout();
        gameInstance = GameState.getInstance();
        selectedIndex = 0;
        selectedRow = 0;
    }


    /**
     * Reloads the model and rebuilds every cached array, then the page, the hint and the gold
     * text. It ends in list state, so callers that want a different state must set it afterwards.
     */
    private final void reloadData()
    {
        loadCount();
        allNames = new String[totalCount];
        allValues = new String[totalCount];
        allDescriptions = new String[totalCount];
        for(int i = 0; i < totalCount; i++)
        {
            rowBuffer = dataSource.getItemDetails(i);
            allNames[i] = rowBuffer[0];
            allValues[i] = rowBuffer[1];
            allDescriptions[i] = dataSource.getDescription(i);
        }

        itemCount = allNames.length;
        // Keeps the selection inside a list that may have shrunk; with no entries it becomes -1,
        // so drawing and input check itemCount before using it.
        selectedIndex = Math.min(selectedIndex, itemCount - 1);
        selectedRow = selectedIndex % pageSize;
        player = SaveState.getInstance();
        goldText = Integer.toString(player.getGold());
        refreshPage();
        refreshHint();
        setIdleState();
    }

    private final void loadCount()
    {
        dataSource.loadItems();
        totalCount = dataSource.getCount();
    }

    private final void setIdleState()
    {
        screenState = 0;
    }

    private final boolean isEmpty()
    {
        return totalCount == 0;
    }

    /**
     * Starts the quantity at the model's minimum and caps it at what can be afforded. With no
     * entries it does nothing and stays in list state.
     */
    private final void openQuantityDialog()
    {
        if(isEmpty())
            return;
        screenState = 1;
        int index = getSelectedIndex();
        minQuantity = dataSource.getMinQuantity(index);
        maxQuantity = dataSource.getMaxAffordable(index);
        quantity = minQuantity;
        menuScreen = MenuScreen.getInstance(this);
        String[] labels;
        // The popup gets three blank labels; the visible text is drawn over it each frame by
        // drawQuantityPanel.
        labels = (new String[] {
                "", "", ""
        });
        menuScreen.openPopup(labels, false);
    }

    private final void openInfoDialog(String text)
    {
        // Reload first, because reloadData resets screenState to 0; setting 2 afterwards keeps the
        // dialog showing.
        reloadData();
        screenState = 2;
        infoDialog = Dialog.getInstance(this);
        infoDialog.showCaption(text);
    }

    private final void refreshHint()
    {
        // With no entries the hint falls back to a fixed message, so getSelectedIndex is never
        // used when it could be -1.
        if(isEmpty())
        {
            hintText = GameConfig.hintMessages[3];
            return;
        } else
        {
            int index = getSelectedIndex();
            hintText = dataSource.getDescription(index);
            // Minus the hint's pixel width in the game font, e.g. -96 for a 96-pixel string, with
            // hintY fixed at 240.
            hintX = -GameState.getInstance().getFont().stringWidth(hintText);
            hintY = 240;
            return;
        }
    }

    /**
     * Takes the items from pageIndex * columns up to the next columns, or only what remains. For
     * example, columns 1, totalCount 5 and pageIndex 4 give start 4 and itemCount 1. It writes the
     * itemCount that list navigation also wraps on.
     */
    private final void updatePageRange()
    {
        scrollOffset = 0;
        int startItem = pageIndex * columns;
        if(startItem + columns > totalCount)
            itemCount = totalCount - startItem;
        else
            itemCount = columns;
    }

    /**
     * Confirm and back each consume the key and drop the popup. Confirm buys, and back returns to
     * the list.
     */
    private final void handleQuantityInput()
    {
        GameState gs = GameState.getInstance();
        if(gs.isConfirmPressed())
        {
            confirmPurchase();
            onDismiss();
            gs.clearKeys();
            return;
        }
        if(gs.isBackPressed())
        {
            setIdleState();
            onDismiss();
            gs.clearKeys();
            return;
        }
        int key = gs.getKey();
        gs.clearKeys();
        // Key 3 lowers the quantity by one, 5 raises it by one and 1 raises it by ten, each
        // clamped to the min and max bounds. If nothing is affordable, max is 0 and the quantity
        // stays 0.
        switch(key)
        {
            case 3: 
                quantity = Math.max(quantity - 1, minQuantity);
                break;

            case 5: 
                quantity = Math.min(quantity + 1, maxQuantity);
                break;

            case 1: 
                quantity = Math.min(quantity + 10, maxQuantity);
                break;

            default:
                break;
        }
    }

    /**
     * A null result, as for quantity 0, returns to the list without a dialog; any message opens
     * the info dialog.
     */
    private final void confirmPurchase()
    {
        String text = dataSource.purchase(getSelectedIndex(), quantity);
        if(text == null)
        {
            setIdleState();
            return;
        } else
        {
            openInfoDialog(text);
            return;
        }
    }

    /**
     * Confirm opens the quantity popup only when entries exist, and back resumes the game. Each
     * handled press clears the keys so it is not read again next frame.
     */
    private final void handleListInput()
    {
        GameState gs = GameState.getInstance();
        if(gs.isConfirmPressed())
        {
            if(itemCount <= 0)
            {
                return;
            } else
            {
                openQuantityDialog();
                gs.clearKeys();
                return;
            }
        }
        if(gs.isBackPressed())
        {
            goBack();
            gs.clearKeys();
            return;
        }
        if(itemCount <= 0)
        {
            return;
        } else
        {
            if(gs.isPageUpPressed())
            {
                // Jumps one page back. Passing the start wraps to the last item rather than the
                // same row, e.g. index 2 with pageSize 4 and 10 items gives -2 and then 9.
                selectedIndex -= pageSize;
                if(selectedIndex < 0)
                    selectedIndex = itemCount - 1;
                selectedRow = selectedIndex % pageSize;
                refreshPage();
                RandomUtil.cursorMoved();
                gs.clearKeys();
                return;
            }
            if(gs.isPageDownPressed())
            {
                // Jumps one page forward. Passing the end wraps to index 0, e.g. 9 + 4 = 13 > 9
                // gives 0.
                selectedIndex += pageSize;
                if(selectedIndex > itemCount - 1)
                    selectedIndex = 0;
                selectedRow = selectedIndex % pageSize;
                refreshPage();
                RandomUtil.cursorMoved();
                gs.clearKeys();
                return;
            }
            int key = gs.getKey();
            gs.clearKeys();
            // Key 1 moves the selection up and key 7 moves it down, both wrapping; keys 3 and 5
            // step pageIndex instead.
            switch(key)
            {
                case 1: 
                    if(itemCount <= 0)
                        return;
                    selectPrev();
                    refreshPage();
                    RandomUtil.cursorMoved();
                    break;

                case 3: 
                    prevPage();
                    RandomUtil.cursorMoved();
                    break;

                case 5: 
                    nextPage();
                    RandomUtil.cursorMoved();
                    break;

                case 7: 
                    if(itemCount <= 0)
                        return;
                    selectNext();
                    refreshPage();
                    RandomUtil.cursorMoved();
                    break;

                default:
                    break;
            }
            return;
        }
    }

    /**
     * Moves pageIndex only, then recomputes the column range and the hint; selectedIndex and the
     * drawn page stay as they were.
     */
    private final void prevPage()
    {
        if(hasPrevPage())
        {
            pageIndex--;
            updatePageRange();
            refreshHint();
        }
    }

    private final boolean hasPrevPage()
    {
        return pageIndex > 0;
    }

    private final void nextPage()
    {
        if(hasNextPage())
        {
            pageIndex++;
            updatePageRange();
            refreshHint();
        }
    }

    private final boolean hasNextPage()
    {
        // Compares against pageTotal, not the pageCount that refreshPage computes.
        return pageIndex < pageTotal - 1;
    }

    /**
     * Steps the selection back and wraps from the first entry to the last. The highlighted row is
     * the index modulo pageSize.
     */
    public void selectPrev()
    {
        selectedIndex--;
        if(selectedIndex < 0)
            selectedIndex = itemCount - 1;
        selectedRow = selectedIndex % pageSize;
    }

    public void selectNext()
    {
        selectedIndex++;
        if(selectedIndex >= itemCount)
            selectedIndex = 0;
        selectedRow = selectedIndex % pageSize;
    }

    /**
     * Derives the page from the selection. For example, 10 items, pageSize 4 and selectedIndex 9
     * give page 3 of 3, a last page holding 2, the label "3/3", and copies of items 8 and 9.
     */
    private final void refreshPage()
    {
        int row = 0;
        currentPage = (selectedIndex / pageSize) + 1;
        int lastPageCount;
        if(itemCount % pageSize == 0)
        {
            pageCount = itemCount / pageSize;
            // An empty list still reports one page, so the label reads "1/1", not "1/0".
            if(itemCount <= 0)
                pageCount = 1;
            lastPageCount = pageSize;
        } else
        {
            pageCount = (itemCount / pageSize) + 1;
            lastPageCount = itemCount % pageSize;
        }
        pageLabel = (new StringBuffer()).append(currentPage).append("/").append(pageCount).toString();
        if(currentPage == pageCount)
            pageItemCount = lastPageCount;
        else
            pageItemCount = pageSize;
        // When empty it returns before rebuilding, leaving the page arrays from the last call.
        if(itemCount <= 0)
            return;
        pageNames = new String[pageItemCount];
        pageValues = new String[pageItemCount];
        int startItem = (currentPage - 1) * pageSize;
        for(int end = startItem + pageItemCount; startItem < end; row++)
        {
            pageNames[row] = allNames[startItem];
            pageValues[row] = allValues[startItem];
            startItem++;
        }

    }

    private final void drawListPage(Graphics g)
    {
        // The clip is reset after drawing the title, so later drawing can use the whole screen.
        g.setClip(0x0, 0x0, 240, 320);
        RandomUtil.drawFrame(g, true, true, true, goldText, pageLabel);
        RandomUtil.drawTitle(g, titleIndex, titleLines);
        g.setClip(0x0, 0x0, 240, 320);
        if(itemCount <= 0)
        {
            g.setColor(0x0);
            // Draws the empty message centred horizontally at (120, 160), anchored at its bottom.
            RandomUtil.drawString(g, GameConfig.emptyListMessage, 0x78, 0xa0, Graphics.HCENTER | Graphics.BOTTOM);
            return;
        } else
        {
            // Names are left-aligned at x 12 and prices right-aligned at x 228, in the same rows,
            // with the same row highlighted. The selected entry's full description is wrapped
            // below them.
            RandomUtil.drawList(g, listMarginX, listY, pageNames, rowHeight, selectedRow, Graphics.LEFT | Graphics.TOP);
            RandomUtil.drawList(g, 240 - listMarginX, listY, pageValues, rowHeight, selectedRow, Graphics.RIGHT | Graphics.TOP);
            RandomUtil.drawWrappedText(g, allDescriptions[selectedIndex], detailX, detailY, rowHeight, detailHeight, RandomUtil.charWidth, 0x0);
            return;
        }
    }

    /**
     * Asks the model for the summary every frame, so the cost follows each quantity change. The
     * arrows sit beside the third line, which holds the quantity.
     */
    private final void drawQuantityPanel(Graphics g)
    {
        g.setClip(0x0, 0x0, 240, 320);
        g.setColor(0x0);
        int x = 120;
        String sum[] = dataSource.getPurchaseSummary(getSelectedIndex(), quantity);
        RandomUtil.drawString(g, sum[0], x, lineY1, Graphics.TOP | Graphics.HCENTER);
        RandomUtil.drawString(g, sum[1], x, lineY2, Graphics.TOP | Graphics.HCENTER);
        RandomUtil.drawString(g, sum[2], x, lineY3, Graphics.TOP | Graphics.HCENTER);
        RandomUtil.drawArrows(g, x, lineY3, 20, RandomUtil.lineHeight, true, true);
    }

    private final void drawInfo(Graphics g)
    {
        infoDialog.render(g);
    }

    /**
     * Binding loads the model immediately, so the model must be able to supply its items at
     * construction.
     */
    public ShopScreen(ItemListModel ds)
    {
        bindDataSource(ds);
    }

    String allDescriptions[];
    private String goldText;
    private String rowBuffer[];
    private int pageSize;
    private int scrollOffset;
    private int itemCount;
    private int selectedRow;
    private int rowHeight;
    private int listY;
    private int listMarginX;
    private int listHeight;
    private String allNames[];
    private String allValues[];
    private int pageCount;
    private int pageIndex;
    private int currentPage;
    private int pageItemCount;
    private String pageNames[];
    private String pageValues[];
    private String pageLabel;
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    private int hintY;
    private int hintX;
    private String hintText;
    private int topMargin;
    private int pageTotal;
    private int headerHeight;
    private int footerY;
    private int pageStartY;
    private int selectorY;
    private int columns;
    private int cellSize;
    /**
     * Raw entry count from the model; itemCount is the working count that navigation wraps on and
     * that updatePageRange may narrow.
     */
    protected int totalCount;
    private int detailX;
    private int detailY;
    private int detailHeight;
    private int frameCounter = 0;
    private int lineY1;
    private int lineY2;
    private int lineY3;
    /**
     * Index into all entries; selectedRow is its position on the current page.
     */
    private int selectedIndex;
    /**
     * 0 means list input, 1 means the quantity popup, and 2 means the result dialog.
     */
    private int screenState;
    private String titleLines[];
    private int titleIndex;
    private ItemListModel dataSource;
    protected int quantity;
    private int minQuantity;
    private int maxQuantity;
    MenuScreen menuScreen;
    Dialog infoDialog;
    private int spacing;
    GameState gameInstance;
    SaveState player;
    private int pendingState = 0;
    private int reserved = 0;
}
