/*
 * Builds and runs an item menu: open fills a slot list from level stock counts (normal counts in
 * mode 0, event counts otherwise), optional upgrade offers and slot 6, then adjusts prices by
 * discountPercent. The list lives in slotIds in display order, while itemData, itemIds and
 * itemNameKeys are indexed by slot number and selected indexes slotIds. activate spends funds,
 * consumes stock and writes mode-0 counts back to GameScreen.levelData, so the next open sees
 * them. canUse and drawItem read the same itemData to pick a sprite. open must run before
 * updateItem because it creates panel and sets itemList.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemMenu
{

    /**
     * Allocates the slot-indexed arrays with 20 entries, so every slot number from 0 to 19 used by
     * open fits; sprites are loaded here and again by each open.
     */
    public ItemMenu()
    {
        animTime = 0;
        itemIds = new int[20];
        itemNameKeys = new int[20];
        itemData = new int[20][3];
        slotIds = new int[20];
        loadSprites();
        // nextTip advances this before use, so the first rotating tip returned is hintLabels[1].
        messageIndex = 0;
    }

    /**
     * Rebuilds the list from scratch on every call; mode 0 lists normal stock with prices charged
     * against baseFunds plus bonusFunds, any other mode lists event stock and charges nothing, and
     * selection only gates the upgrade offers.
     */
    public final void open(int mode, int baseFunds, int bonusFunds, int selection, ItemList itemList, GameScreen host)
    {
        this.mode = mode;
        loading = true;
        loadSprites();
        funds = baseFunds + bonusFunds;
        this.itemList = itemList;
        this.host = host;
        // Both start at 0, so the soft keys show the list keys and no mode request is pending.
        menuState = 0;
        requestedMode = menuState;

        // Unused entries of slotIds stay -1, which the cursor search and updateItem treat as no
        // slot.
        slotCount = 0;
        for(byte slotIndex = 0; slotIndex < slotIds.length; slotIndex++)
            slotIds[slotIndex] = -1;

        // Call order sets display order, so slot 8 comes before 7 here. The last argument is the
        // kind that activate branches on.
        addSlot(0, GameScreen.levelData.itemCount0, GameScreen.levelData.itemEventCount0, GameScreen.levelData.itemPrice0, 124, 132, 0);
        addSlot(1, GameScreen.levelData.itemCount1, GameScreen.levelData.itemEventCount1, GameScreen.levelData.itemPrice1, 125, 133, 0);
        addSlot(2, GameScreen.levelData.itemCount2, GameScreen.levelData.itemEventCount2, GameScreen.levelData.itemPrice2, 126, 134, 0);
        addSlot(3, GameScreen.levelData.itemCount3, GameScreen.levelData.itemEventCount3, GameScreen.levelData.itemPrice3, 127, 135, 0);
        addSlot(4, GameScreen.levelData.itemCount4, GameScreen.levelData.itemEventCount4, GameScreen.levelData.itemPrice4, 129, 137, 0);
        addSlot(8, GameScreen.levelData.itemCount8, GameScreen.levelData.itemEventCount8, GameScreen.levelData.itemPrice8, 130, 138, 1);
        addSlot(7, GameScreen.levelData.itemCount7, GameScreen.levelData.itemEventCount7, GameScreen.levelData.itemPrice7, 128, 136, 2);
        addSlot(9, GameScreen.levelData.itemCount9, GameScreen.levelData.itemEventCount9, GameScreen.levelData.itemPrice9, 131, 139, 3);

        // Upgrade offers appear only when selection is at least 28, that stage has no stars, and
        // mode is 0. Each group adds at most one slot, chosen by its current level 0 to 2 and
        // priced from upgradePrices at that level; level 3 or more adds nothing. Example:
        // capacityLevel 1 adds slot 12 at upgradePrices[1].
        if(selection >= 28 && GameScreen2.stageStars[selection] == 0)
        {
            int capacity = GameScreen.capacityLevel;
            if(this.mode == 0 && capacity == 0)
                addSlot(11, 1, 0, GameTables.upgradePrices[capacity], GameTables.capacityNameIds[capacity], GameTables.capacityTextIds[capacity], 6);
            if(this.mode == 0 && capacity == 1)
                addSlot(12, 1, 0, GameTables.upgradePrices[capacity], GameTables.capacityNameIds[capacity], GameTables.capacityTextIds[capacity], 6);
            if(this.mode == 0 && capacity == 2)
                addSlot(13, 1, 0, GameTables.upgradePrices[capacity], GameTables.capacityNameIds[capacity], GameTables.capacityTextIds[capacity], 6);

            int difficulty = GameScreen.difficulty;
            if(this.mode == 0 && difficulty == 0)
                addSlot(14, 1, 0, GameTables.upgradePrices[difficulty], GameTables.difficultyNameIds[difficulty], GameTables.difficultyTextIds[difficulty], 7);
            if(this.mode == 0 && difficulty == 1)
                addSlot(15, 1, 0, GameTables.upgradePrices[difficulty], GameTables.difficultyNameIds[difficulty], GameTables.difficultyTextIds[difficulty], 7);
            if(this.mode == 0 && difficulty == 2)
                addSlot(16, 1, 0, GameTables.upgradePrices[difficulty], GameTables.difficultyNameIds[difficulty], GameTables.difficultyTextIds[difficulty], 7);

            int range = GameScreen.digRange;
            if(this.mode == 0 && range == 0)
                addSlot(17, 1, 0, GameTables.upgradePrices[range], GameTables.rangeNameIds[range], GameTables.rangeTextIds[range], 8);
            if(this.mode == 0 && range == 1)
                addSlot(18, 1, 0, GameTables.upgradePrices[range], GameTables.rangeNameIds[range], GameTables.rangeTextIds[range], 8);
            if(this.mode == 0 && range == 2)
                addSlot(19, 1, 0, GameTables.upgradePrices[range], GameTables.rangeNameIds[range], GameTables.rangeTextIds[range], 8);
        }

        // Slot 6 has stock 1 in mode 0 and 0 otherwise, so it is listed only in mode 0 and always
        // last; its kind 5 opens a dialog in activate instead of being bought.
        addSlot(6, 1, 0, 0, 158, 157, 5);

        // Adds discountPercent percent of each price to it, truncating toward zero, for all 20
        // slots. Example: price 200 with 10 gives 220, with -25 gives 150; price 15 with 10 gives
        // 16. addSlot resets listed prices on each open, so they don't compound.
        if(discountPercent != 0)
            for(int discountSlot = 0; discountSlot < 20; discountSlot++)
                itemData[discountSlot][0] += itemData[discountSlot][0] * discountPercent / 100;

        selected = 0;
        hintText = "";
        panel = new Container();
        // In mode 0 slot 6 is always listed, so this runs; in mode 1 an empty list leaves the
        // panel without a grid and hintText empty.
        if(slotIds[selected] != -1)
        {
            // The itemId argument of addSlot serves as a text key for the hint, while updateItem
            // shows the nameKey text.
            hintText = Screen.getText(itemIds[slotIds[selected]]);
            panel.setGrid(1, 1, 1);
            panel.setAnchor(2);
            updateItem(slotIds[selected]);
        }

        effect = -1;
        loading = false;

        // A negative discountPercent queues text 155, a positive one text 154, and zero queues
        // nothing.
        if(this.mode == 0)
            if(discountPercent < 0)
                GameScreen.enqueueMessage(Screen.getText(155));
            else
            if(discountPercent > 0)
                GameScreen.enqueueMessage(Screen.getText(154));

        if(this.mode == 1)
            delay = 0;

        updateSoftKeys();
    }

    /**
     * Stores the slot's stock for the current mode and, when it is listed, its text keys, price
     * and kind, then appends it to slotIds. A slot with stock 0, or below 0 other than -1, is not
     * listed and keeps whatever price, keys and kind it had before.
     */
    private void addSlot(int slot, int normalCount, int eventCount, int price, int itemId, int nameKey, int kind)
    {
        if(mode == 0)
            itemData[slot][1] = normalCount;
        else
            itemData[slot][1] = eventCount;

        if(itemData[slot][1] > 0 || itemData[slot][1] == -1)
        {
            // -1 is the stored sold-out marker written back by activate. It keeps the slot listed
            // with zero stock instead of dropping it.
            if(itemData[slot][1] == -1)
                itemData[slot][1] = 0;
            itemIds[slot] = itemId;
            itemNameKeys[slot] = nameKey;
            itemData[slot][0] = price;
            itemData[slot][2] = kind;
            // open adds at most 12 slots (eight items, one per upgrade group, slot 6), which fits
            // the 20 entries.
            slotIds[slotCount] = slot;
            slotCount++;
        }
    }

    /**
     * sprites [0] and [1] are the left and right arrows used by activate. In itemSprites, index
     * slot is the usable picture and slot plus 20 the one drawn when canUse fails; indices 10 and
     * 30 are never filled and stay null.
     */
    private void loadSprites()
    {
        sprites = new Sprite[9];
        sprites[0] = SpriteLoader.getAnimation(262188);
        sprites[1] = SpriteLoader.getAnimation(262189);
        sprites[2] = SpriteLoader.getAnimation(262190);
        sprites[3] = SpriteLoader.getAnimation(262191);
        sprites[4] = SpriteLoader.getAnimation(262192);
        sprites[5] = SpriteLoader.getAnimation(262193);
        sprites[6] = SpriteLoader.getAnimation(262194);
        sprites[7] = SpriteLoader.getAnimation(262195);
        sprites[8] = SpriteLoader.getAnimation(262196);
        itemSprites = new Sprite[40];
        itemSprites[0] = SpriteLoader.getAnimation(262198);
        itemSprites[1] = SpriteLoader.getAnimation(262199);
        itemSprites[2] = SpriteLoader.getAnimation(262200);
        itemSprites[3] = SpriteLoader.getAnimation(262201);
        itemSprites[4] = SpriteLoader.getAnimation(262202);
        itemSprites[5] = SpriteLoader.getAnimation(262203);
        itemSprites[6] = SpriteLoader.getAnimation(262204);
        itemSprites[7] = SpriteLoader.getAnimation(262205);
        itemSprites[8] = SpriteLoader.getAnimation(262206);
        itemSprites[9] = SpriteLoader.getAnimation(262207);
        itemSprites[11] = SpriteLoader.getAnimation(262208);
        itemSprites[12] = SpriteLoader.getAnimation(327734);
        itemSprites[13] = SpriteLoader.getAnimation(327752);
        itemSprites[14] = SpriteLoader.getAnimation(327749);
        itemSprites[15] = SpriteLoader.getAnimation(327745);
        itemSprites[16] = SpriteLoader.getAnimation(327738);
        itemSprites[17] = SpriteLoader.getAnimation(262202);
        itemSprites[18] = SpriteLoader.getAnimation(327742);
        itemSprites[19] = SpriteLoader.getAnimation(327747);
        itemSprites[20] = SpriteLoader.getAnimation(262215);
        itemSprites[21] = SpriteLoader.getAnimation(262216);
        itemSprites[22] = SpriteLoader.getAnimation(262217);
        itemSprites[23] = SpriteLoader.getAnimation(262218);
        itemSprites[24] = SpriteLoader.getAnimation(262219);
        itemSprites[25] = SpriteLoader.getAnimation(-1);
        itemSprites[26] = SpriteLoader.getAnimation(262220);
        itemSprites[27] = SpriteLoader.getAnimation(262221);
        itemSprites[28] = SpriteLoader.getAnimation(262222);
        itemSprites[29] = SpriteLoader.getAnimation(262223);
        itemSprites[31] = SpriteLoader.getAnimation(262224);
        itemSprites[32] = SpriteLoader.getAnimation(327743);
        itemSprites[33] = SpriteLoader.getAnimation(327746);
        itemSprites[34] = SpriteLoader.getAnimation(327740);
        itemSprites[35] = SpriteLoader.getAnimation(327736);
        itemSprites[36] = SpriteLoader.getAnimation(327750);
        itemSprites[37] = SpriteLoader.getAnimation(262219);
        itemSprites[38] = SpriteLoader.getAnimation(327735);
        itemSprites[39] = SpriteLoader.getAnimation(327748);
    }

    /**
     * Picks soft keys from menuState and, for state 0, from mode and whether the selected entry is
     * slot 6; a menuState other than 0, 1 or 2 leaves no soft keys.
     */
    public final void updateSoftKeys()
    {
        Screen.clearSoftKeys();

        if(menuState == 0)
        {
            if(mode == 0)
            {
                if(slotIds[selected] == 6)
                    Screen.addSoftKey(0, 0);
                else
                    Screen.addSoftKey(40, 0);
            } else
                Screen.addSoftKey(45, 0);
            Screen.addSoftKey(5, 0);

        } else
        if(menuState == 1)
        {
            Screen.addSoftKey(10, 0);
            Screen.addSoftKey(11, 0);

        } else
        if(menuState == 2)
            Screen.addSoftKey(14, 0);
    }

    /**
     * Sets the name cell, a size of the screen width minus 12 by 40 percent of the height (228 by
     * 128 on a 240 by 320 screen) and the font. The count line reads kind and count from the
     * selected entry, not from slot, so callers pass slotIds[selected]; for other kinds statusText
     * keeps its previous value.
     */
    final void updateItem(int slot)
    {
        if(slot != -1)
        {
            panel.setCell(0, 1, Screen.getText(itemNameKeys[slot]),(Image[])null, -1);
            panel.setSize(Screen.getWidth() - 12, Screen.getHeight() * 40 / 100);
            panel.layout();
            panel.setFont(GameScreen.tinyFont);
            if(itemData[slotIds[selected]][2] == 0)
                statusText = (new StringBuffer()).append(Screen.getText(55)).append(": ").append(itemList.counts[slotIds[selected]]).toString();
            updateSoftKeys();
        }
    }

    /**
     * action 0 tries the entry: it checks funds and stock, then dispatches on kind; action 1
     * consumes one unit directly, skipping the checks. Price and stock are read through slot while
     * kind is read through slotIds[selected], so both must name the same slot.
     */
    final void activate(int slot, byte action)
    {
        if(slot == -1)
            return;
        if(action == 0)
        {
            if(mode == 0 && funds < itemData[slot][0])
            {
                showPopup(140);
                return;
            }
            // Stock is 0 after a sold-out reload and -1 right after the last unit, and both stop
            // here; in mode 1, and for kind 3, the refusal shows no popup.
            if(itemData[slot][1] < 1)
            {
                if(mode == 0 && itemData[slotIds[selected]][2] != 3)
                    showPopup(141);
                return;
            }
            // Kinds 1 and 2 are only flagged here, nothing is consumed or charged, and
            // requestedMode is left for the caller to act on.
            if(itemData[slotIds[selected]][2] == 1)
            {
                requestedMode = 1;
                return;
            }
            if(itemData[slotIds[selected]][2] == 2)
            {
                requestedMode = 2;
                return;
            }
            if(itemData[slotIds[selected]][2] == 0 ||
                itemData[slotIds[selected]][2] == 3)
            {
                action = 1;
                
            } else 
            {
            	// Upgrade kinds 6 to 8 raise the matching GameScreen level by one, then pay and
            	// consume like any item. Kind 5 only shows the dialog and leaves action at 0, so
            	// nothing is spent.
            	if(itemData[slotIds[selected]][2] == 6)
                {
                    GameScreen.capacityLevel++;
                    action = 1;
                } else 
                if(itemData[slotIds[selected]][2] == 7)
                {
                    GameScreen.difficulty++;
                action = 1;
                } else 
                if(itemData[slotIds[selected]][2] == 8)
                {
                    GameScreen.digRange++;
                    action = 1;
                } else 
                if(itemData[slotIds[selected]][2] == 5)
                    host.showDialog(1, 14);
            }
        }
        if(action == 1)
        {
            // Kind 0 goes into itemList; any other kind records the slot in effect for the caller
            // to apply.
            if(itemData[slotIds[selected]][2] == 0)
            {
                itemList.addItem(slotIds[selected], 1);
                statusText = (new StringBuffer()).append(Screen.getText(55)).append(": ").append(itemList.counts[slotIds[selected]]).toString();
            } else
            {
                effect = slot;
            }
            itemUsed = true;
            if(mode == 0)
            {
                // Whatever is spent here is added to earnedBonus.
                funds -= itemData[slot][0];
                GameScreen.earnedBonus += itemData[slot][0];
            }
            // Example in mode 0: funds 500, price 120, stock 2 gives funds 380, earnedBonus up by
            // 120 and stock 1; a second buy leaves stock 0, which becomes -1 below.
            itemData[slot][1]--;
            if(itemData[slot][1] <= 0)
            {
                // In mode 0 this -1 is written back to levelData, so the next open lists the slot
                // again with zero stock.
                itemData[slot][1] = -1;
                // In mode 1 on the list, the selection moves to the nearest listed entry with
                // stock, searching forward first and then backward; if there is none, or
                // slideOffset is still positive, delay is set to 400 instead.
                if(mode == 1 && menuState == 0)
                {
                    int next = -1;
                    for(int idx = selected + 1; idx < 20; idx++)
                    {
                        if(slotIds[idx] == -1 || itemData[slotIds[idx]][1] <= 0)
                            continue;
                        next = idx;
                        break;
                    }

                    // Example: slotIds starting 0, 2, 5 with selected 1, slot 0 stocked and slot 5
                    // empty: the forward search fails, the backward one picks index 0, so the left
                    // arrow runs and slideOffset becomes -200.
                    if(next == -1)
                    {
                        for(int idx = selected - 1; idx >= 0; idx--)
                        {
                            if(slotIds[idx] == -1 || itemData[slotIds[idx]][1] <= 0)
                                continue;
                            next = idx;
                            break;
                        }

                    }
                    if(next == -1 || slideOffset > 0)
                    {
                        delay = 400;
                    } else
                    {
                        // The slide offset starts at the arrow sprite width, and the sign of
                        // slideOffset gives the direction.
                        if(next < selected)
                        {
                            leftArrowTimer = sprites[0].getDuration();
                            slideOffset = -200;
                        } else
                        {
                            rightArrowTimer = sprites[1].getDuration();
                            slideOffset = 200;
                        }
                        selected = next;
                    }
                }
            }
            // Only the eight item slots are written back; upgrade slots and slot 6 keep their
            // counts only in itemData, and mode 1 writes nothing.
            if(mode == 0)
            {
                if(slot == 0)
                    GameScreen.levelData.itemCount0 = itemData[slot][1];
                else
                if(slot == 1)
                    GameScreen.levelData.itemCount1 = itemData[slot][1];
                else
                if(slot == 2)
                    GameScreen.levelData.itemCount2 = itemData[slot][1];
                else
                if(slot == 3)
                    GameScreen.levelData.itemCount3 = itemData[slot][1];
                else
                if(slot == 4)
                    GameScreen.levelData.itemCount4 = itemData[slot][1];
                else
                if(slot == 8)
                    GameScreen.levelData.itemCount8 = itemData[slot][1];
                else
                if(slot == 7)
                    GameScreen.levelData.itemCount7 = itemData[slot][1];
                else
                if(slot == 9)
                    GameScreen.levelData.itemCount9 = itemData[slot][1];
            }
            // busyTimer starts at 1000 only for kind 1.
            if(itemData[slot][2] == 1)
                busyTimer = 1000;
        }
    }

    /**
     * Applies the same funds and stock tests as activate, using slot throughout and with no side
     * effects; slot 5 and -1 are never usable, and a sold-out slot fails on stock 0 or -1.
     */
    final boolean canUse(int slot)
    {
        if(slot == 5)
            return false;
        if(slot == -1)
            return false;
        if(mode == 0 && funds < itemData[slot][0])
            return false;
        if(itemData[slot][1] < 1)
            return false;
        return true;
    }

    /**
     * stageLinks holds (stage, stage-state index) pairs. Only the first pair for the current
     * stage is checked.
     */
    public final String nextTip()
    {
        int found = -1;
        byte pos = 0;
        // Example: stageLinks {3, 12, 5, 20} with currentStage 5 skips the first pair and checks
        // stageStates[20]; if no pair matches, found stays -1.
        while(pos < GameTables.stageLinks.length)
        {
            if(GameTables.stageLinks[pos] != GameScreen2.currentStage)
            {
                pos += 2;
                continue;
            }

            if(GameScreen2.stageStates[GameTables.stageLinks[pos + 1]] == 4)
                found = GameTables.stageLinks[pos + 1];
            break;
        }

        // A state-4 index in 0 to 39 is switched to 3 when nextRandom() % 100 is below 50,
        // queueing the subtitle and returning the footer; otherwise the rotating hints are used.
        if(found > -1 && found < 40 && GameTimer.nextRandom() % 100 < 50)
        {
            GameScreen2.stageStates[found] = 3;
            GameScreen.enqueueMessage(GameScreen2.subtitleLabel);
            String[] args = new String[1];
            args[0] = "20";
            return Screen.format(GameScreen2.footerLabel, args);
        }
        // messageIndex cycles 1, 2 up to 8, then 0, so hintLabels entries 0 to 8 each come in
        // turn; both formats fill the single argument with "20".
        if(messageIndex < 8)
            messageIndex++;
        else
            messageIndex = 0;
        String[] args = new String[1];
        args[0] = "20";
        return Screen.format(GameScreen2.hintLabels[messageIndex], args);
    }

    private void showPopup(int state)
    {
        // The banner gets 70 percent of the screen width, half the height as y and a quarter of
        // the height, e.g. 168, 160 and 80 on a 240 by 320 screen.
        int width = Screen.getWidth() * 7 / 10;
        int y = Screen.getHeight() >> 1;
        int height = Screen.getHeight() >> 2;
        popup = new TransitionBanner(width, y, height, state);
        popup.restart();
    }

    /**
     * Draws the usable picture, or the one at slot plus 20 when canUse fails, e.g. sold-out slot 3
     * draws itemSprites[23]. Any exception from drawing is caught and printed so the caller
     * continues.
     */
    final void drawItem(Graphics g, int slot, int x, int y)
    {
        try
        {
            if(canUse(slot))
            {
                itemSprites[slot].draw(g, x, y);
            } else
            {
                if(slot != 25)
                    itemSprites[slot + 20].draw(g, x, y);
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * 0 charges prices against funds and uses normal stock; other values use event stock and
     * charge nothing.
     */
    int mode;
    int funds;
    private ItemList itemList;
    /**
     * True only while open rebuilds the list.
     */
    boolean loading;
    GameScreen host;
    /**
     * Set from the arrow sprite durations when activate slides the selection.
     */
    int rightArrowTimer;
    int leftArrowTimer;
    /**
     * Set whenever activate consumes a unit; nothing in this class clears it.
     */
    boolean itemUsed;
    int delay;
    TransitionBanner popup;
    Sprite[] sprites;
    Sprite[] itemSprites;
    int animTime;
    /**
     * Text key per slot number for the hint line.
     */
    int itemIds[] = new int[20];
    private int itemNameKeys[] = new int[20];
    /**
     * 0 is the list; 1 and 2 only change the soft keys here.
     */
    byte menuState;
    /**
     * Reset to 0 by open; activate sets 1 or 2 for kinds 1 and 2 instead of consuming them.
     */
    byte requestedMode;
    String title;
    String statusText;
    private int messageIndex;
    // per slot: price, remaining count, kind
    int itemData[][] = new int[20][3];
    /**
     * Slot numbers in display order, -1 after the last listed entry.
     */
    int slotIds[] = new int[20];
    /**
     * Index into slotIds, not a slot number.
     */
    int selected;
    int slideOffset;
    String hintText;
    Container panel;
    /**
     * -1 after open, then the slot of the last consumed entry whose kind is not 0.
     */
    int effect;
    int busyTimer;
    /**
     * Percent added to every price by open; not set in this class.
     */
    int discountPercent;
    private int slotCount;
}
