/*
 * Runs a hospital management game on a phone canvas: a worker thread from start() drives every
 * screen through run(), drawing into one off-screen image that paint only copies to the display.
 * Menus, dialogs and minigames all block inside waitForInput, which polls the keyAction field that
 * keyPressed and keyReleased set from the UI thread. Game state lives in instance fields that
 * treatPatient and doWardRound change, showMainMenu autosaves to record store "0" after each
 * action that returns normally, and saveSlot and loadSlot pack into a 25-byte record. Static
 * tables indexed by a patient's condition number give the right treatment, the death odds and the
 * examination results, with all text loaded once by loadStrings.
 */
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * All drawing goes to buffer through graphics; callers must call flush() to make it visible,
 * because paint only copies the buffer.
 */
public final class HospitalGame extends FullCanvas implements Runnable {
  
    /**
     * Paints 10 px past each edge so the whole buffer is covered; fillRect keeps the current
     * drawing color.
     */
    final void fillScreen(int color) {
        fillRect(0, 0, getWidth() + 10, getHeight() + 10, color);
    }

    /**
     * Saves and restores the graphics color, so a text color set before a fill survives it.
     */
    final void fillRect(int x, int y, int width, int height, int color) {
        int old = graphics.getColor();
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(old);
    }

    /**
     * repaint alone only queues a paint; serviceRepaints blocks until paint has copied the buffer,
     * so the frame is on screen before the caller starts waiting for a key.
     */
    final void flush() {
        repaint();
        serviceRepaints();
    }

    public final void run() {
        // Everything is set up on the game thread: the canvas-sized off-screen buffer, then the
        // small system font that all the width math in drawDialog and drawPagedText relies on.
        buffer = DirectUtils.createImage(getWidth(), getHeight(), textColor);
        graphics = buffer.getGraphics();
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        graphics.setFont(font);
        fillScreen(0xffffff);
        try {
            InputStream in = getClass().getResourceAsStream("/h.png");
            // loadImage takes its frames from this sheet; the text tables must be loaded before
            // texts is read below.
            images = new PngSheet(in,1);
            loadStrings();
        } catch (Exception e) {
            
            e.printStackTrace();
            
        }
        // Seeded from the clock, so cases and ward events differ between runs.
        random = new Random(System.currentTimeMillis());
        // Two splash screens, image 40 and then image 2 with texts[0], each shown until a key or
        // about 3 seconds pass.
        drawImageAt(40, 16, 16);
        flush();
        waitForKey(3000L);
        drawImageAt(2, 16, 16);

        graphics.drawString(texts[0], 30, 108, 20);
        flush();
        waitForKey(3000L);
        // Set by the load and help branches so the next pass skips the title key wait.
        boolean skipTitleWait = false;
        // Each pass shows the title and then the four-item menu; any exception thrown below lands
        // in the catch, after which the loop returns to the title.
        do {
            if (!isRunning) {
                break;
            }
            try {
                drawImageAt(0, 0, 0);
                graphics.drawString(texts[1], 1, 113, 20);
                flush();
                // after the help screens or a failed load the title screen does not wait for a key
                waitForKey(skipTitleWait ? 1L : 0L);
                skipTitleWait = false;

                System.gc();
                drawImageAt(0, 0, 0);
                // Flag 9 lets the back key cancel; the result -1 matches no branch, so the loop
                // shows the title again.
                byte menuResult = showMenu(new String[] { "\u5f00\u59cb\u6e38\u620f", "\u8bfb\u53d6\u8fdb\u5ea6", "\u5e2e\u52a9\u8bf4\u660e", "\u9000\u51fa\u6e38\u620f"}, (byte)0, 0, 56, 60, 80, 18, 4, (byte)9);
                if (menuResult == 0) {
                    // A new game starts from the figures the constructor gives.
                    money = reputation = debt = cures = failures = deaths = 0;
                    rank = 1;
                    stage = turns = 0;
                    drawImageAt(0, 0, 0);
                    drawDialog(texts[2], 0, 99, 127, 28, 0);
                    // Returns only when isRunning turns false or an exception leaves it, as
                    // showMainMenu has no other exit.
                    showMainMenu();
                }
                if (menuResult == 1) {
                    if (loadGame()) {
                        showMainMenu();
                    } else {
                        // A cancelled or failed load goes straight back to the title menu.
                        skipTitleWait = true;
                    }
                }
                if (menuResult == 2) {
                    showAbout();
                    skipTitleWait = true;
                }
                if (menuResult == 3) {
                    // quit clears isRunning, so returning here ends the thread.
                    quit();
                    return;
                }
            } catch (Exception e) {
                // "!QUIT" only returns to the title menu
                if (!"!QUIT".equals(e.getMessage())) {
                    e.printStackTrace();
                    // Other exceptions are shown full-screen as texts[3] followed by the exception
                    // text, then the title loop resumes.
                    fillScreen(textColor);
                    drawDialog((new StringBuffer()).append(texts[3]).append(e.toString()).toString(), 0, 0, getWidth(), getHeight(), 0);
                }
            } finally {
                System.gc();
            }
        } while (true);
        // Dropped so the buffer and graphics can be collected once the loop ends.
        font = null;
        graphics = null;
        buffer = null;
        random = null;
    }

    /**
     * Loops over the help menu until its fourth item, showing the chosen one of the three sections
     * from loadHelp as a scrollable page.
     */
    final void showAbout() throws Exception {
        // Read from the resource on each visit to help, not cached.
        char abouts[][] = loadHelp(); 
        do {
            if (!isRunning) {
                break;
            }
            drawImageAt(0, 0, 0);
            byte menuResult = showMenu(new String[] { "\u5173\u4e8e\u6e38\u620f", "\u6e38\u620f\u7b80\u4ecb", "\u64cd\u4f5c\u8bf4\u660e", "\u8fd4      \u56de"}, (byte)0, 0, 56, 60, 80, 18, 4, (byte)8);
            if (menuResult == 0) {
                drawPagedText(abouts[0], 0, 0, 128, 114, 2);
            }
            if (menuResult == 1) {
                drawPagedText(abouts[1], 0, 0, 128, 114, 2);
            }
            if (menuResult == 2) {
                drawPagedText(abouts[2], 0, 0, 128, 114, 2);
            }
            if (menuResult == 3) {
                break;
            }
        } while (true);
    }

    final void showMainMenu() {
        do {
            if (!isRunning) {
                break;
            }
            fillScreen(accentColor);
            // The main menu sits at x 97 as a column of four 20 px rows over image 1; flag 0
            // ignores the back key, so a choice is always made.
            drawImageAt(1, 0, 0);
            byte menuResult = showMenu(new String[] { "\u8bca\u5ba4", "\u75c5\u623f", "\u72b6\u6001", "\u7cfb\u7edf"}, (byte)0, 97, 4, 27, 128, 20, 8, (byte)0);
            System.gc();
            if (menuResult == 0) {
                treatPatient();
            }
            if (menuResult == 1) {
                doWardRound();
            }
            if (menuResult == 2) {
                showStatus();
            }
            if (menuResult == 3) {
                showPauseMenu();
            }
            // Autosave to record store "0", which loadGame lists as its first entry; stage and
            // turns are not part of the record.
            saveSlot((byte)0);
        } while (true);
    }

    /**
     * turns counts every visit and stage counts eventful ones. Once stage reaches 2 or turns
     * reaches 7, each further visit only adds 1 debt with no random event, until treatPatient
     * lowers them.
     */
    final void doWardRound() {
        fillScreen(textColor);
        turns++;
        if (stage >= 2 || turns >= 7) {
            drawImageAt(nextRandom(5) + 22, 12, 0);
            drawDialog(texts[4], 0, 112, 127, 15, 0);
            drawDialog(texts[5], 0, 112, 127, 15, 0);
            debt++;
            return;
        }
        // next is 0..99: 0..5 is a gift (6 in 100), 6..10 a syringe request (5 in 100), 11..15 a
        // debt offer (5 in 100), and anything else a quiet visit.
        int next = nextRandom(100);
        if (next <= 5) {
            drawImageAt(nextRandom(5) + 22, 12, 0);
            drawDialog(texts[6], 0, 112, 127, 15, 0);
            // Worked example at rank 1 (costs 3000): 300 plus 0..599, so a gift of 300..899.
            int gift = costs[rank] / 10 + nextRandom(costs[rank] / 5);
            drawDialog((new StringBuffer()).append(texts[7]).append(gift).toString(), 0, 112, 127, 15, 0);
            money += gift;
        } else
        if (next <= 10) {
            drawImageAt(nextRandom(5) + 22, 12, 0);
            drawDialog(texts[8], 0, 112, 127, 15, 0);
            byte menuResult = showMenu(new String[] { texts[9], texts[10]}, (byte)0, 40, 75, 50, 36, 15, 2, (byte)4);
            // Only a won syringe game pays, adding 1 or 2 reputation; next is reused to hold that
            // amount.
            if (menuResult == 0 && playSyringeGame()) {
                next = 1 + nextRandom(2);
                drawDialog((new StringBuffer()).append(texts[11]).append(next).toString(), 0, 112, 127, 15, 0);
                reputation += next;
            }
        } else
        if (next <= 15) {
            Image image = loadImage(nextRandom(5) + 22);
            graphics.drawImage(image, 12, 0, 20);
            // The offer costs the full rank cost and, when paid, removes a fixed 10 debt, which
            // can take debt below zero.
            short cost = costs[rank];
            drawDialog((new StringBuffer()).append(texts[12]).append(cost).append(texts[13]).toString(), 0, 112, 127, 15, 0);
            byte menuResult = showMenu(new String[] { texts[14], texts[15]}, (byte)0, 40, 75, 50, 36, 15, 2, (byte)4);
            if (menuResult == 0) {
                graphics.drawImage(image, 12, 0, 20);
                // The check and the payment use the same cost, so this branch never takes money
                // below zero.
                if (money >= cost) {
                    drawDialog((new StringBuffer()).append(texts[16]).append(10).toString(), 0, 112, 127, 15, 0);
                    debt -= 10;
                    drawDialog((new StringBuffer()).append(texts[17]).append(cost).toString(), 0, 112, 127, 15, 0);
                    money -= cost;
                } else {
                    drawDialog(texts[18], 0, 112, 127, 15, 0);
                }
            }
        } else {
            // The quiet visit cancels the stage++ below, so only the three event branches move
            // stage toward the limit of 2.
            stage--;
            drawImageAt(3, 0, 0);
            drawDialog(texts[19], 0, 112, 127, 15, 0);
        }
        stage++;
    }

    /**
     * Draws a seven-row table, labels texts[20..26] left of x 57 and values on a white column
     * right of it, then blinks texts[27] until a key.
     */
    final void showStatus() {
        fillScreen(accentColor);
        fillRect(57, 2, 67, 105, textColor);
        // Row lines at y 2, 17, ..., 107: eight lines bounding seven rows of 15 px.
        for (int i = 2; i <= 107; i += 15) {
            graphics.drawLine(2, i, 122, i);
        }

        graphics.drawLine(2, 2, 2, 107);
        graphics.drawLine(57, 2, 57, 107);
        graphics.drawLine(123, 2, 123, 107);
        graphics.drawString(rankNames[rank], 62, 4, 20);
        graphics.drawString(String.valueOf(money), 62, 19, 20);
        graphics.drawString(String.valueOf(reputation), 62, 34, 20);
        graphics.drawString(String.valueOf(debt), 62, 49, 20);
        graphics.drawString(String.valueOf(cures), 62, 64, 20);
        graphics.drawString(String.valueOf(failures), 62, 79, 20);
        graphics.drawString(String.valueOf(deaths), 62, 94, 20);
        graphics.setColor(textColor);
        graphics.drawString(texts[20], 6, 4, 20);
        graphics.drawString(texts[21], 6, 19, 20);
        graphics.drawString(texts[22], 6, 34, 20);
        graphics.drawString(texts[23], 6, 49, 20);
        graphics.drawString(texts[24], 6, 64, 20);
        graphics.drawString(texts[25], 6, 79, 20);
        graphics.drawString(texts[26], 6, 94, 20);
        boolean drawText = true;
        // Each 700 ms pass toggles the prompt between drawn and covered, so it blinks; any key
        // ends the loop, since waitForKey returns Integer.MAX_VALUE only on timeout.
        do {
            if (!isRunning) {
                break;
            }
            if (drawText) {
                graphics.drawString(texts[27], 64, 125, 33);
            } else {
                fillRect(0, 110, 128, 18, accentColor);
            }
            drawText = !drawText;
            flush();
            int keyCode = waitForKey(700L);
            if (keyCode != Integer.MAX_VALUE) {
                break;
            }
        } while (true);
    }

    final void showPauseMenu() {
        // Flag 8 ignores the back key, so one of the five items is always chosen.
        byte menuResult = showMenu(new String[] { "\u7ee7\u7eed\u6e38\u620f", "\u5b58\u50a8\u8fdb\u5ea6", "\u8bfb\u53d6\u8fdb\u5ea6", "\u56de\u4e3b\u83dc\u5355", "\u9000\u51fa\u6e38\u620f"}, (byte)0, 0, 38, 62, 85, 18, 5, (byte)8);
        System.gc();
        switch (menuResult) {
        case 0:
            break;

        case 1:
            saveGame();
            break;

        case 2:
            loadGame();
            break;

        case 3:
            // The exception leaves showMainMenu before its autosave; run recognises it by its
            // message and shows the title again.
            throw new NullPointerException("!QUIT");

        case 4:
            // With isRunning cleared, showMainMenu stops after its autosave and run then ends its
            // loop.
            quit();
            break;
        }
    }

    /**
     * Menu choices 0..4 are stored as record stores 1..5, leaving 0 to the autosave.
     */
    final void saveGame() {
        graphics.drawString(texts[28], 127, 114, 24);
        byte menuResult = showMenu(new String[] { (new StringBuffer()).append(texts[29]).append(texts[30]).toString(), (new StringBuffer()).append(texts[29]).append(texts[31]).toString(), (new StringBuffer()).append(texts[29]).append(texts[32]).toString(), (new StringBuffer()).append(texts[29]).append(texts[33]).toString(), (new StringBuffer()).append(texts[29]).append(texts[34]).toString()}, (byte)0, 0, 38, 128, 128, 18, 5, (byte)9);
        if (menuResult == -1) {
            return;
        } else {
            boolean saved = saveSlot((byte)(menuResult + 1));
            // Success closes on its own after 3 seconds; failure waits for a key.
            drawDialog((new StringBuffer()).append(texts[29]).append(saved ? texts[35] : texts[36]).toString(), 19, 82, 56, 15, saved ? 3000 : 0);
            return;
        }
    }

    /**
     * The store named by the slot number is deleted first, ignoring failure since it may not
     * exist, so the reopened store normally has no record and the data is added as record 1, the
     * first id a new store gives.
     */
    final boolean saveSlot(byte slot) {
        try {
            RecordStore.deleteRecordStore(String.valueOf(slot));
        } catch (Exception exception) { /* empty */ }
        try {
            RecordStore dest = RecordStore.openRecordStore(String.valueOf(slot), true);
            // Layout: six 4-byte little-endian ints at offsets 0, 4, ..., 20 for money,
            // reputation, debt, cures, failures and deaths, then rank at 24.
            byte data[] = new byte[25];
            writeInt(money, data, 0);
            writeInt(reputation, data, 4);
            writeInt(debt, data, 8);
            writeInt(cures, data, 12);
            writeInt(failures, data, 16);
            writeInt(deaths, data, 20);
            data[24] = rank;
            if (dest.getNumRecords() == 0) {
                dest.addRecord(data, 0, data.length);
            } else {
                dest.setRecord(1, data, 0, data.length);
            }
            dest.closeRecordStore();
            return true;
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * Six entries: the autosave first, then the five save slots, so the menu index is the store
     * name as it stands.
     */
    final boolean loadGame() {
        graphics.drawString(texts[28], 127, 114, 24);
        byte menuResult = showMenu(new String[] { (new StringBuffer()).append(texts[37]).append(texts[29]).toString(), (new StringBuffer()).append(texts[29]).append(texts[30]).toString(), (new StringBuffer()).append(texts[29]).append(texts[31]).toString(), (new StringBuffer()).append(texts[29]).append(texts[32]).toString(), (new StringBuffer()).append(texts[29]).append(texts[33]).toString(), (new StringBuffer()).append(texts[29]).append(texts[34]).toString()}, (byte)0, 0, 20, 70, 70, 18, 6, (byte)9);
        // Back (flag 9) returns false with no message; a missing or unreadable slot shows
        // texts[38].
        if (menuResult == -1) {
            return false;
        }
        if (loadSlot(menuResult)) {
            return true;
        } else {
            drawDialog(texts[38], 19, 95, 79, 15, 0);
            return false;
        }
    }

    /**
     * Reads record 1 of the store named by slot, in the layout saveSlot writes; create is false,
     * so a missing store throws and any error returns false.
     */
    final boolean loadSlot(byte slot) {
        try {
            RecordStore source = RecordStore.openRecordStore(String.valueOf(slot), false);
            byte data[] = source.getRecord(1);       
            source.closeRecordStore();
            money = readInt(data, 0);
            reputation = readInt(data, 4);
            debt = readInt(data, 8);
            cures = readInt(data, 12);
            failures = readInt(data, 16);
            deaths = readInt(data, 20);
            rank = data[24];
            return true;
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * Takes Math.abs of nextInt and reduces it modulo max; max 0 returns the unreduced value. For
     * example nextRandom(5) + 22 picks one of the image ids 22..26.
     */
    final int nextRandom(int max) {
        int v = Math.abs(random.nextInt());
        if (max != 0) {
            v %= max;
        }
        return v;
    }

    /**
     * One patient visit: a hidden condition cond in 0..29 is drawn, then a six-option menu loops
     * until a finished treatment or option 4 ends it, after which reputation, debt and rank are
     * updated.
     */
    final void treatPatient() {
        // A treated patient relieves the ward counters: stage drops by one from 2 or more, turns
        // by 5 from 10 or more.
        if (stage >= 2) {
            stage--;
        }
        if (turns >= 10) {
            turns -= 5;
        }
        byte cond = (byte)nextRandom(30);
        // dialogues holds five lines per condition, so cond 7 picks one of entries 35..39.
        int dialog = cond * 5 + nextRandom(5);
        byte diagnosis = -1;
        // Defaults that apply when a treatment finishes with no special case: reputation +1, debt
        // +1.
        byte reputationResult = 1;
        int debtDelta = 1;

        // caseBegin unlocks the diagnosis, bonusDue marks a tenth finished case, and feeCharged
        // keeps option 5 from charging twice.
        boolean caseBegin = false;
        boolean bonusDue = false;
        boolean feeCharged = false;

        // One of the five separate patient images, kept so each pass can redraw it.
        Image bg = loadImage(22 + nextRandom(5));
        do {
            if (!isRunning) {
                break;
            }
            fillScreen(accentColor);
            fillRect(0, 0, 108, 128, textColor);
            graphics.drawImage(bg, 0, 0, 20);
            if (diagnosis != -1) {
                drawDialog((new StringBuffer()).append(texts[39]).append(texts[121 + diagnosis]).toString(), 0, 112, 101, 15, -1);
            }
            System.gc();
            String menu[];
            // The paid hint texts[45] is offered only while money is at least half the rank cost.
            if (money < costs[rank] / 2) {
                menu = new String[] {
                    texts[40], texts[41], texts[42], texts[43], texts[44]
                };
            } else {
                menu = new String[] {
                    texts[40], texts[41], texts[42], texts[43], texts[44], texts[45]
                };
            }
            // No back key here; option 4 is the only way out without treating.
            byte menuResult = showMenu(menu, (byte)0, 97, 4, 27, 128, 20, menu.length, (byte)0);
            if (menuResult == 0) {
                // Hearing the patient or buying the hint is what allows a diagnosis.
                drawDialog(new String(dialogues[dialog]), 0, 99, 127, 28, 0);
                caseBegin = true;
            }
            if (menuResult == 1) {
                pickExamination(cond);
            }
            if (menuResult == 2) {
                if (!caseBegin) {
                    drawDialog(texts[46], 0, 99, 127, 28, 0);
                } else {
                    fillScreen(0xffb400); // orange
                    graphics.drawString(texts[47], 1, 1, 20);
                    byte menuid = 0;

                    // Lists the 30 diagnoses texts[121..150], whose index matches cond; back keeps
                    // the previous diagnosis.
                    menuid = runMenu(texts, 121, 30, menuid, 1, 16, getWidth(), getHeight(), 16, 6, (byte)7);

                    if (menuid != -1) {
                        diagnosis = menuid;
                    }
                }
            }
            if (menuResult == 3) {
                if (diagnosis == -1) {
                    drawDialog(texts[48], 0, 99, 127, 28, 0);
                } else {
                    byte item = -1;
                    byte category = -1;
                    // Two-level picker: back from the item list returns to the category list with
                    // the same category selected; back from the category list leaves with category
                    // -1 and no treatment.
                    do {
                        if (item != -1) {
                            break;
                        }
                        fillScreen(0xffb400); // orange
                        graphics.setColor(0); // black
                        graphics.drawString(texts[49], 1, 1, 20);

                        // The five categories are texts[116..120], one per row of drugNames.
                        category = runMenu(texts, 116, 5, category, 1, 16, getWidth(), getHeight(), 16, 6, (byte)7);

                        if (category == -1) {
                            break;
                        }
                        fillScreen(0xffb400); // orange
                        graphics.setColor(0); // black
                        graphics.drawString(texts[50], 1, 1, 20);
                        // Index into drugNames[category]; -1 on back repeats the loop.
                        item = showMenu(drugNames[category], (byte)0, 1, 16, getWidth(), getHeight(), 16, 6, (byte)7);
                    } while (true);
                    if (category != -1) {
                        fillScreen(textColor);
                        boolean success = true;
                        // Category 1 plays the syringe game and 2 the surgery game, and only these
                        // can set success false; the others only show an image until a key.
                        switch (category) {
                        case 4:
                            drawImageAt(13, 0, 0);
                            flush();
                            waitForKey(0L);
                            break;

                        case 1:
                            success = playSyringeGame();
                            break;

                        case 2:
                            success = playSurgeryGame();
                            break;

                        case 3:
                            drawImageAt(20, 0, 0);
                            if (item == 1) {
                                drawImageAt(21, 56, 32);
                            }
                            flush();
                            waitForKey(0L);
                            break;

                        case 0:
                            drawImageAt(13, 0, 0);
                            flush();
                            waitForKey(0L);
                            break;
                        }
                        String result = null;
                        boolean violated = false;
                        boolean dead = false;
                        // The treatment counts as right only when both category and item equal
                        // drugIndex[cond]. A wrong one kills with odds 1 in drugPrices[cond] * 5,
                        // e.g. 1 in 500 for cond 0, whose value is 100.
                        if (category != drugIndex[cond][0] || item != drugIndex[cond][1]) {
                            violated = true;
                            result = texts[51];
                            if (1 == nextRandom(drugPrices[cond] * 5)) {
                                dead = true;
                                deaths++;
                            }
                        } else {
                            result = texts[52];
                        }
                        // Outcomes as reputation/debt: right diagnosis and drug +4/+1 with a cure;
                        // right diagnosis, wrong drug +1/+1, or -3/+3 on a death; wrong diagnosis,
                        // right drug +2/+1; both wrong -1/+2, or -5/+4 on a death. Every outcome
                        // but the first counts as a failure.
                        if (diagnosis == cond) {
                            result = (new StringBuffer()).append(texts[53]).append(result).toString();
                            if (violated) {
                                failures++;
                                if (dead) {
                                    reputationResult = -3;
                                    debtDelta = 3;
                                }
                            } else {
                                cures++;
                                reputationResult = 4;
                            }
                        } else {
                            result = (new StringBuffer()).append(texts[54]).append(result).toString();
                            failures++;
                            if (violated) {
                                if (dead) {
                                    reputationResult = -5;
                                    debtDelta = 4;
                                } else {
                                    reputationResult = -1;
                                    debtDelta = 2;
                                }
                            } else {
                                reputationResult = 2;
                            }
                        }
                        graphics.setColor(inkColor);
                        // A lost minigame costs one more reputation on top of the outcome, e.g. +4
                        // becomes +3.
                        if (!success) {
                            drawDialog(texts[55], 0, 112, 127, 15, 0);
                            reputationResult--;
                        }
                        if (dead) {
                            drawImageAt(30, 0, 0);
                            // A death also takes a random 0..19999 from money, which may go
                            // negative.
                            int extra = nextRandom(20000);
                            drawDialog((new StringBuffer()).append(texts[56]).append(extra).append("\u5143.").toString(), 0, 112, 127, 15, 0);
                            drawDialog((new StringBuffer()).append(texts[57]).append(extra).toString(), 0, 112, 127, 15, 0);
                            money -= extra;
                        } else {
                            drawDialog(result, 0, 112, 127, 15, 0);
                        }
                        // Every tenth finished case overall (10, 20, ...) earns the bonus, paid
                        // after the rank update.
                        if (cures + failures > 0 && (cures + failures) % 10 == 0) {
                            bonusDue = true;
                        }
                        // A finished treatment ends the visit.
                        break;
                    }
                }
            }
            if (menuResult == 4) {
                // Leaving skips the reputation change, but debtDelta keeps its default, so walking
                // away still adds 1 debt.
                reputationResult = 0;
                break;
            }
            if (menuResult == 5) {
                if (!feeCharged) {
                    // Charged once per visit; the hint then shows the condition name and the right
                    // category and item.
                    money -= costs[rank];
                    drawDialog((new StringBuffer()).append(texts[57]).append(costs[rank]).toString(), 0, 112, 101, 15, 0);
                    feeCharged = true;
                }
                caseBegin = true;
                drawDialog((new StringBuffer()).append(texts[42]).append(":").append(texts[121 + cond]).append("\n").append(texts[43]).append(":").append(texts[116 + drugIndex[cond][0]]).append(" ").append(drugNames[drugIndex[cond][0]][drugIndex[cond][1]]).toString(), 0, 99, 127, 28, 0);
            }
        } while (true);

        graphics.setColor(inkColor);

        if (reputationResult != 0) {
            reputation += reputationResult;
            drawDialog((new StringBuffer()).append(texts[22]).append(" ").append(reputationResult <= 0 ? "" : "+").append(reputationResult).toString(), 0, 112, 127, 15, 0);
        }
        if (debtDelta != 0) {
            debt += debtDelta;
            drawDialog((new StringBuffer()).append(texts[23]).append(" ").append(debtDelta <= 0 ? "" : "+").append(debtDelta).toString(), 0, 112, 127, 15, 0);
        }
        // Rank follows reputation minus debt: the highest threshold not above it wins, and
        // Integer.MIN_VALUE makes rank 0 the floor. E.g. 60 meets 50 but not 100, so rank 3.
        int value = reputation - debt;
        for (int i = rankThresholds.length - 1; i >= 0; i--) {
            if (value >= rankThresholds[i]) {
                byte oldRank = rank;
                rank = (byte)i;
                if (oldRank > rank) {
                    drawDialog((new StringBuffer()).append(texts[58]).append(rankNames[rank]).toString(), 0, 99, 127, 28, 0);
                } else if (oldRank < rank) {
                    drawDialog((new StringBuffer()).append(texts[59]).append(rankNames[rank]).toString(), 0, 99, 127, 28, 0);
                }
                break;
            }
        }

        // Uses the cost of the rank just computed, e.g. 10000 at rank 3.
        if (bonusDue) {
            money += costs[rank];
            drawDialog((new StringBuffer()).append(texts[60]).append(costs[rank]).append("\u5143").toString(), 0, 112, 127, 15, 0);
        }
    }

    /**
     * Drag minigame: pick a tool from the shelf at the right, carry it with the keys and press
     * select over the body areas; tool 17 must be applied before tool 16 for a win. Returns once
     * tool 16 is used on a target, or false if isRunning clears.
     */
    final boolean playSyringeGame() {
        short nMouseX = 0;
        short nMouseY = 0;
        byte curPickupObject = -1;
        // curFrameIndex is the shelf tool the selection is on (16 or 17); curPickupObject is the
        // tool being carried, or -1.
        byte curFrameIndex = 17;
        boolean succeed = false;

        Image bk = loadImage(3);
        Image bg = loadImage(5);
        Image sobj = loadImage(17);
        Image sobj2 = loadImage(16);
        Image mark = loadImage(33);

        // Starts at 1, so a single use of tool 17 reaches the required 2.
        int step = 1;
        byte move = 0;
        do {
            if (!isRunning) {
                break;
            }
            fillScreen(textColor);
            graphics.drawImage(bk, -28, 0, 20);
            graphics.drawImage(bg, 20, 10, 20);
            fillRect(100, 0, 30, getHeight(), 0x761e06); // dark brown
            graphics.drawImage(mark, 90, 0, 20);
            graphics.drawImage(mark, 90, 43, 20);
            // A carried tool disappears from the shelf, and the selected shelf tool bobs by move
            // pixels.
            if (curPickupObject != 17) {
                graphics.drawImage(sobj, 105, 54 + (curFrameIndex != 17 ? 0 : move), 20);
            }
            graphics.drawImage(mark, 90, 86, 20);
            if (curPickupObject != 16) {
                graphics.drawImage(sobj2, 111, 90 + (curFrameIndex != 16 ? 0 : move), 20);
            }
            if (curPickupObject != -1) {
                graphics.drawImage(curPickupObject != 16 ? sobj : sobj2, nMouseX, nMouseY, 20);
            }
            flush();

            // Shelf mode runs 300 ms frames, so move toggles between 0 and 4 to make the bob; UP
            // selects the upper tool 17 and DOWN the lower 16.
            if (curPickupObject == -1) {
                int key = waitForKey(300L);
                if (key == UP && curFrameIndex < 17) {
                    curFrameIndex++;
                }
                if (key == DOWN && curFrameIndex > 16) {
                    curFrameIndex--;
                }
                if (key == FIRE) {
                    curPickupObject = curFrameIndex;
                    nMouseX = 50;
                    nMouseY = 50;
                }
                move = (byte)(4 - move);
            } else {
                // Carry mode uses movement waiting: a held key stays in keyAction until released,
                // moving the tool 4 px every 20 ms frame.
                int key = waitForInput(20L, true);
                if (key == UP && nMouseY >= 4) {
                    nMouseY -= 4;
                }
                if (key == DOWN && nMouseY <= getHeight() - 4) {
                    nMouseY += 4;
                }
                if (key == LEFT && nMouseX >= 4) {
                    nMouseX -= 4;
                }
                if (key == RIGHT && nMouseX <= getWidth() - 4) {
                    nMouseX += 4;
                }
                // Back puts the tool back on the shelf with no effect.
                if (key == GAME_A) {
                    curPickupObject = -1;
                }
                if (key == FIRE) {
                    // Carry mode never clears keys by itself, so FIRE is consumed here to act once
                    // per press.
                    clearKey();

                    if (curPickupObject == 17) {
                        // Either target rectangle counts; tool 17 is put back whether it hit or
                        // not.
                        if (hitTest(nMouseX, nMouseY, 14, 6, 54, 50) || hitTest(nMouseX, nMouseY, 22, 54, 58, 106)) {
                            step = 2;
                            curFrameIndex = 16;
                        }
                        curPickupObject = -1;
                    }

                    // Tool 16 off target stays carried; on target it ends the game.
                    if (curPickupObject == 16 && (hitTest(nMouseX, nMouseY, 14, 6, 54, 50) || hitTest(nMouseX, nMouseY, 22, 54, 58, 106))) {
                        succeed = step >= 2;
                        break;
                    }
                }
            }
        } while (true);
        return succeed;
    }

    /**
     * Three-tool version: tool 18 on (22,22)-(46,42) reaches step 1 and shows images 19 and 6,
     * tool 17 in (34,42)-(50,66) then makes step 2, and tool 16 ends the game. Carrying moves 2 px
     * per frame.
     */
    final boolean playSurgeryGame() {
        short nMouseX = 0;
        short nMouseY = 0;
        byte curPickupObject = -1;
        byte curFrameIndex = 18;
        boolean succeed = false;

        Image bk = loadImage(3);
        Image bg = loadImage(5);
        Image sobj = loadImage(18);
        Image sobj2 = loadImage(17);
        Image sobj3 = loadImage(16);
        Image ren = loadImage(19);
        Image ren_t = loadImage(6);
        Image mark = loadImage(33);

        int step = 0;
        byte move = 0;
        do {
            if (!isRunning) {
                break;
            }
            fillScreen(textColor);
            graphics.drawImage(bk, -28, 0, 20);
            graphics.drawImage(bg, 20, 10, 20);
            fillRect(100, 0, 30, getHeight(), 0x761e06); // dark brown
            graphics.drawImage(mark, 90, 0, 20);
            if (step < 1) {
                if (curPickupObject != 18) {
                    graphics.drawImage(sobj, 101, 7 + (curFrameIndex != 18 ? 0 : move), 20);
                }
            } else {
                graphics.drawImage(ren, 29, 32, 20);
                graphics.drawImage(ren_t, 42, 43, 20);
            }
            graphics.drawImage(mark, 90, 43, 20);
            if (curPickupObject != 17) {
                graphics.drawImage(sobj2, 105, 54 + (curFrameIndex != 17 ? 0 : move), 20);
            }
            graphics.drawImage(mark, 90, 86, 20);
            if (curPickupObject != 16) {
                graphics.drawImage(sobj3, 111, 90 + (curFrameIndex != 16 ? 0 : move), 20);
            }
            if (curPickupObject != -1) {
                graphics.drawImage(curPickupObject != 16 ? (curPickupObject != 17 ? sobj : sobj2) : sobj3, nMouseX, nMouseY, 20);
            }
            flush();

            if (curPickupObject == -1) {
                int key = waitForKey(300L);
                // Tool 18 is selectable only in step 0; afterwards the top limit is 17.
                if (key == UP && curFrameIndex < (step != 0 ? 17 : 18)) {
                    curFrameIndex++;
                }
                if (key == DOWN && curFrameIndex > 16) {
                    curFrameIndex--;
                }
                if (key == FIRE) {
                    curPickupObject = curFrameIndex;
                    nMouseX = 43;
                    nMouseY = 50;
                }
                move = (byte)(4 - move);
            } else {
                int key = waitForInput(20L, true);
                if (key == UP && nMouseY >= 2) {
                    nMouseY -= 2;
                }
                if (key == DOWN && nMouseY <= getHeight() - 2) {
                    nMouseY += 2;
                }
                if (key == LEFT && nMouseX >= 2) {
                    nMouseX -= 2;
                }
                if (key == RIGHT && nMouseX <= getWidth() - 2) {
                    nMouseX += 2;
                }
                if (key == GAME_A) {
                    curPickupObject = -1;
                }
                if (key == FIRE) {

                    // Clearing curPickupObject keeps the checks below from also handling this
                    // press.
                    if (step == 0 && curPickupObject == 18 && hitTest(nMouseX, nMouseY, 22, 22, 46, 42)) {
                        step = 1;
                        curFrameIndex = 17;
                        curPickupObject = -1;
                    }

                    if (curPickupObject == 17) {
                        if (step > 0) {
                            if (hitTest(nMouseX, nMouseY, 34, 42, 50, 66)) {
                                step = 2;
                                curFrameIndex = 16;
                            }
                        }
                        curPickupObject = -1;
                    }

                    // Unlike the syringe game, tool 16 ends the game wherever it is used; it wins
                    // only after step 2 and inside one of three small rectangles.
                    if (curPickupObject == 16) {
                        succeed = step >= 2 && (hitTest(nMouseX, nMouseY, 37, 42, 39, 48) || hitTest(nMouseX, nMouseY, 39, 48, 41, 54) || hitTest(nMouseX, nMouseY, 41, 56, 43, 62));
                        break;
                    }
                }
            }
        } while (true);
        return succeed;
    }

    /**
     * Bounds are inclusive: a point on an edge counts as inside, e.g. (54,50) hits (14,6)-(54,50).
     */
    final boolean hitTest(int ptx, int pty, int x1, int y1, int x2, int y2) {
        if (ptx < x1 || pty < y1 || ptx > x2 || pty > y2) {
            return false;
        }
        return true;
    }

    /**
     * Picks examination t from texts[87..96] and, for t 0 or 1, a sub-choice t2 from
     * texts[97..110] or texts[111..115]. Back from the first list returns with nothing shown; back
     * from a sub-list returns to the first list with t still selected.
     */
    final void pickExamination(byte cond) {
        byte t = -1;
        byte t2 = -1;
        do {
            if (t2 != -1) {
                break;
            }
            fillScreen(0xffb400); //orange
            graphics.setColor(0); // black
            graphics.drawString(texts[61], 1, 1, 20);
            t = runMenu(texts, 87, 10, t, 1, 16, getWidth(), getHeight(), 16, 6, (byte)7);
            if (t == -1) {
                return;
            }
            // Examinations 2 and up have no sub-choice and reach playScene with t2 at -1.
            if (t >= 2) {
                break;
            }
            fillScreen(0xffb400); //orange
            graphics.setColor(0); // black
            graphics.drawString(texts[62], 1, 1, 20);
            if (t == 0) {
                t2 = runMenu(texts, 97, 14, (byte)0, 1, 16, getWidth(), getHeight(), 16, 6, (byte)7);
            } else {
                t2 = runMenu(texts, 111, 5, (byte)0, 1, 16, getWidth(), getHeight(), 16, 6, (byte)7);
            }
        } while (true);

        System.gc();
        playScene(t, t2, cond);
    }

    /**
     * desc starts as the general result of the examination, may be replaced by a cond-specific
     * entry from eventTable, and t then picks how it is shown.
     */
    final void playScene(byte t, byte t2, byte cond) {
        fillScreen(textColor);
        byte events[][] = eventTable[cond];
        byte desc = lookupEffect(t, t2);
        // Scans from the last entry, so the last match in a row wins. Two-element entries {t,
        // desc} serve t of 2 and up; three-element ones {t, t2, desc} also need t2 to match.
        for (byte i = (byte)(events.length - 1); i >= 0; i--) {
            if (t != events[i][0]) {
                continue;
            }
            if (events[i][0] >= 2) {
                desc = events[i][1];
                break;
            }
            if (t2 == events[i][1]) {
                desc = events[i][2];
                break;
            }
        }
        drawImageAt(3, 0, 0);
        // Example for the default case: cond 0 with t 3 finds {3, 79}, so levelName shows 39.5 and
        // the suffix instead of the general 74, shown as 37.
        switch (t) {
        default:
            fillScreen(0x99cccc);
            drawImageAt(11, 0, 12);
            graphics.setColor(0);
            // Wait -1 draws the text without blocking; the key wait follows the flush.
            drawDialog(levelName(desc), 0, 112, 127, 15, -1);
            flush();
            waitForKey(0L);
            break;

        case 5:
            // Interactive scene: image 12 moves 4 px per 30 ms frame within fixed bounds, FIRE
            // shows a remark for the spot under it, and only back leaves.
            int tx = 56;
            int ty = 55;
            int step = 0;
            Image img1 = loadImage(4);
            Image img2 = loadImage(3);
            Image img3 = loadImage(12);
            do {
                if (!isRunning) {
                    break;
                }
                fillScreen(textColor);
                graphics.drawImage(img2, 0, 0, 20);
                graphics.drawImage(img1, 19, 6, 20);
                graphics.drawImage(img3, tx, ty, 20);
                graphics.drawString(texts[28], 126, 113, 24);
                flush();
                int key = waitForInput(30L, true);
                String m[] = {
                    texts[63], texts[64], texts[65], texts[66]
                };
                switch (key) {
                case LEFT:
                    if (tx > 10) {
                        tx -= 4;
                    }
                    break;

                case RIGHT:
                    if (tx < 100) {
                        tx += 4;
                    }
                    break;

                case UP:
                    if (ty > 6) {
                        ty -= 4;
                    }
                    break;

                case DOWN:
                    if (ty < 112) {
                        ty += 4;
                    }
                    break;

                case FIRE:
                    clearKey();
                    String s = levelName((byte)0);
                    if (hitTest(tx, ty, 26, 62, 70, 70) || hitTest(tx, ty, 54, 70, 66, 78) || hitTest(tx, ty, 38, 22, 78, 42)) {
                        // On the hot areas the remarks run texts[63], [64] and [65], then
                        // texts[66] on every later press.
                        s = m[step < 3 ? step++ : step];
                    }
                    // desc 12, which eventTable gives cond 2 for this examination, adds a spot
                    // that shows texts[67].
                    if (desc == 12 && hitTest(tx, ty, 38, 42, 54, 60)) {
                        s = texts[67];
                    }
                    drawDialog(s, 0, 112, 128, 15, 0);
                    break;

                case GAME_A:
                    System.gc();
                    return;
                }
            } while (true);
            break;

        case 4:
            // Scrolling scene: image 10, or desc - 2 (e.g. desc 16 gives 14), slides 2 px left
            // every 100 ms inside the clip window until back; a second copy 105 px to its right
            // fills the gap once x passes -23, and x wraps to 0 after -105.
            int x = 0;
            Image img4 = loadImage(9);
            Image img5 = loadImage(desc == 0 ? 10 : desc - 2);
            do {
                if (!isRunning) {
                    break;
                }
                fillScreen(textColor);
                graphics.drawImage(img4, 0, 0, 20);
                graphics.setClip(10, 13, 72, 60);
                x -= 2;
                graphics.drawImage(img5, x, desc != 0 ? 21 : 26, 20);
                if (x < -23) {
                    graphics.drawImage(img5, 105 + x, desc != 0 ? 21 : 26, 20);
                }
                graphics.setClip(0, 0, getWidth(), getHeight());
                graphics.drawString(texts[28], 127, 113, 24);
                flush();
                if (x < -105) {
                    x = 0;
                }
            } while (GAME_A != waitForKey(100L));
            break;

        case 2:
            fillScreen(textColor);
            drawImageAt(3, 0, 0);
            drawImageAt(4, 19, 6);
            // desc 13 or 14 adds image 7 or 8 over the scene.
            if (desc == 13) {
                drawImageAt(7, 45, 80);
            }
            if (desc == 14) {
                drawImageAt(8, 45, 80);
            }
            flush();
            waitForKey(0L);
            break;
        }
        System.gc();
    }

    /**
     * Clears isRunning so each screen loop exits at its next check, then hands off to
     * MainMidlet.quit().
     */
    final void quit() {
        isRunning = false;
        stop();
        MainMidlet.quit();
    }

    /**
     * Two passes: the first splits text into lines by width and '\n', the second shows linePerPage
     * of them from line top, scrolled by UP and DOWN until back.
     */
    final void drawPagedText(char text[], int x, int y, int width, int height, int gap) {
        // With height 114 and gap 2, lines are 14 px tall, so 8 fit a page.
        int lineHeight = 12 + gap;
        int linePerPage = height / lineHeight;
        int tx = x + 2;
        int ty = y + 2;
        int length = 1;
        int len = 0;
        int width2 = width - 4;
        int pos[] = new int[10];
        for (int i = 0; i < text.length; i++) {
            int tw = font.charWidth(text[i]);
            // A new line starts at the character that did not fit, which opens the new width
            // count, or at a '\n'.
            if (len + tw > width2 || text[i] == '\n') {
                length++;
                // pos grows by 4 slots whenever the next line start would not fit.
                if (length >= pos.length) {
                    int buf[] = new int[pos.length + 4];
                    System.arraycopy(pos, 0, buf, 0, pos.length);
                    pos = buf;
                    System.gc();
                }
                pos[length - 1] = i;
                len = tw;
            } else {
                len += tw;
            }
        }

        int top = 0;
        do {
            fillScreen(0xa74b00); // brown
            fillRect(x, y, width, height, accentColor);
            graphics.setColor(textColor);
            int max = Math.min((top + linePerPage) - 1, length - 1);
            for (int i = top; i <= max; i++) {
                // A line starting at '\n' skips it; tl can then be 0, or -1 when the text opens
                // with '\n', and the check below drops both.
                int off = text[pos[i]] != '\n' ? pos[i] : pos[i] + 1;
                int tl = (i >= length - 1 ? text.length : pos[i + 1]) - off;
                if (tl > 0) {
                    graphics.drawChars(text, off, tl, tx, ty + (i - top) * lineHeight, 20);
                }
            }
            graphics.drawString(texts[28], 127, 115, 24);
            if (top > 0) {
                drawScrollArrow(3, 116, (byte)1);
            }
            // The down arrow shows while lines remain below the page.
            if (top + linePerPage < length) {
                drawScrollArrow(3, 122, (byte)2);
            }
            flush();
            int cmd = waitForKey(0L);
            if (cmd == UP && top > 0) {
                top--;
                continue;
            }
            if (cmd == DOWN && top + linePerPage < length) {
                top++;
                continue;
            }
            if (cmd == GAME_A) {
                break;
            }
        } while (true);
        System.gc();
    }

    /**
     * Wraps by character width, not by word, inside the box, with (h - 2) / 13 lines per page: h
     * 15 gives one, h 28 two. Each full page, and the last, waits with waitForKey(wait): 0 waits
     * for a key, a positive value also ends after that many ms, and -1 returns at once.
     */
    final void drawDialog(String txt, int x, int y, int w, int h, int wait) {
        int i = 0;
        int count = txt.length();
        int right = x + w;
        int cx = x + 2;
        int cy = y + 2;
        int line = (h - 2) / 13;
        int ll = line;
        graphics.setColor(inkColor);
        fillRect(x, y, w, h, 0xffffff);
        graphics.drawRect(x, y, w, h);
        do {
            if (i >= count) {
                break;
            }
            char c = txt.charAt(i++);
            int cw = font.charWidth(c);
            if (cx + cw > right || c == '\n') {
                // A character that did not fit is read again on the new line; a '\n' is dropped.
                if (c != '\n') {
                    i--;
                }
                cx = x + 2;
                cy += 13;
                if (--ll == 0) {
                    flush();
                    waitForKey(wait);
                    ll = line;
                    cx = x + 2;
                    cy = y + 2;
                    fillRect(x, y, w, h, 0xffffff);
                    graphics.drawRect(x, y, w, h);
                }
            } else {
                graphics.drawChar(c, cx, cy, 20);
                cx += cw;
            }
        } while (true);
        if (cx > x || cy > y) {
            flush();
            waitForKey(wait);
        }
        System.gc();
    }

    /**
     * Four lines of widths 7, 5, 3 and 1; dir 1 puts the widest at the bottom (an up arrow), any
     * other dir puts it at the top.
     */
    final void drawScrollArrow(int x, int y, byte dir) {
        for (byte i = 0; i < 4; i++) {
            int t = dir != 1 ? i : 3 - i;
            graphics.drawLine(x + i, y + t, (x + 6) - i, y + t);
        }
    }

    /**
     * The result indexes str directly.
     */
    final byte showMenu(String str[], byte def, int x, int y, int col, int w, int h, int len, byte flag) {
        return runMenu(str, 0, str.length, def, x, y, col, w, h, len, flag);
    }

    /**
     * Shows len rows of str[begin..begin+count-1] and returns the choice relative to begin, or -1
     * on back. Flag bits: 1 allows back; 2 draws texts[68] and scroll arrows, plus texts[28] when
     * 1 is set; 4 draws flat colored rows on an accent box col wide and w high; 8 puts image 34
     * behind each row; with neither 4 nor 8, rows use image 31, and 32 when selected.
     */
    final byte runMenu(String str[], int begin, int count, byte def, int x, int y, int col, int w, int h, int len, byte flag) {
        // sp is the first visible item; def stays the absolute selection.
        int sp = 0;
        // A -1 default, such as a cancelled earlier pick, starts at the top.
        if (def < 0) {
            def = 0;
        }
        if (len > count) {
            len = count;
        }
        y++;
        Image bg1 = null;
        Image bg2 = null;
        if ((flag & 12) == 0) {
            bg1 = loadImage(31);
            bg2 = loadImage(32);
        }
        if ((flag & 8) == 8) {
            bg1 = loadImage(34);
        }
        do {
            if ((flag & 4) == 4) {
                fillRect(x, y - 2, col, w, accentColor);
            }
            for (int i = 0; i < len; i++) {
                if ((flag & 8) == 8) {
                    graphics.drawImage(bg1, x, y + h * i, 20);
                }
                if (def == i + sp) {
                    if ((flag & 8) == 8) {
                        graphics.setColor(textColor);
                    } else {
                        if ((flag & 4) == 4) {
                            graphics.setColor(0xffe076);
                            fillRect(x, y + h * i, col, h, 0xffc600); // orange
                            graphics.setColor(0xa74b00); // brown
                            graphics.drawLine(x, (y + h * (i + 1)) - 1, x + col, (y + h * (i + 1)) - 1);
                        } else {
                            graphics.drawImage(bg2, x, y + h * i, 20);
                            graphics.setColor(inkColor);
                        }
                    }
                } else {
                    graphics.setColor(inkColor);
                    if ((flag & 4) == 4) {
                        fillRect(x, (y + h * i) + 2, col, 14, accentColor);
                        graphics.setColor(textColor);
                    }
                    if ((flag & 12) == 0) {
                        graphics.drawImage(bg1, x, y + h * i, 20);
                    }
                }
                graphics.drawString(str[begin + i + sp], x + 6, (y + h * i) + 2, 20);
            }

            graphics.setColor(0);
            if ((flag & 2) == 2) {
                graphics.drawString(texts[68], 1, 114, 20);
                if ((flag & 1) == 1) {
                    graphics.drawString(texts[28], 127, 113, 24);
                }
                graphics.setColor(textColor);
                if (sp > 0) {
                    drawScrollArrow(60, 115, (byte)1);
                }
                if (sp + len < count) {
                    drawScrollArrow(60, 121, (byte)2);
                }
            }
            flush();
            int cmd = waitForKey(0L);
            switch (cmd) {
            case UP:
                if (def > 0 && --def < sp) {
                    sp = def;
                }
                continue;

            case DOWN:
                // Moving below the window scrolls it; e.g. with len 6, moving down to item 6 sets
                // sp to 1 so items 1..6 show.
                if (def < count - 1 && ++def > (sp + len) - 1) {
                    sp = (def - len) + 1;
                }
                continue;

            case FIRE:
                break;

            // Without bit 1, back is ignored and the menu stays.
            case GAME_A:
                if ((flag & 1) == 1) {
                    def = -1;
                    break;
                }
                continue;

            default:
                continue;
            }
            break;
        } while (true);
        System.gc();
        return def;
    }

    /**
     * Only in movement mode does a release clear the key, so a held key repeats each frame and
     * stops when let go.
     */
    protected final void keyReleased(int keyCode) {
        if (keyWait) {
            keyAction = Integer.MAX_VALUE;
            keyWait = false;
        }
    }

    /**
     * Stores the game action: UP, LEFT, RIGHT, DOWN or FIRE. Key code -6 and numeric key 5 are
     * forced to select (FIRE), and -7 to back (GAME_A).
     */
    protected final void keyPressed(int keyCode) {
        keyAction = getGameAction(keyCode);
        if (keyCode == -6 || keyCode == KEY_NUM5) {
            keyAction = FIRE;
            return;
        }
        if (keyCode == -7) {
            keyAction = GAME_A;
        }
    }

    /**
     * Only copies the off-screen buffer; all drawing happens on the game thread.
     */
    protected final void paint(Graphics graphics) {
        graphics.drawImage(buffer, 0, 0, 20);
    }

    /**
     * Ids 22..26 load as separate files /22.png to /26.png; other ids are sheet frames: up to 21
     * the same index, above 21 id - 8 (e.g. 31 gives 23, 34 gives 26), and 40 gives frame 27. Any
     * failure returns null.
     */
    final static Image loadImage(int id) {

        try {
            if (id >= 22 && id <= 26) {
                return Image.createImage((new StringBuffer()).append("/").append(id).append(".png").toString());
            }
            int frame = id;
            if (id > 21) {
                frame = id - 8;
            }
            if (id == 40) {
                frame = 27;
            }
            return images.getFrame(frame);
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * An image that fails to load is skipped.
     */
    final void drawImageAt(int id, int x, int y) {
        Image img;
        if ((img = loadImage(id)) != null) {
            graphics.drawImage(img, x, y, 20);
        }
    }

    final void sleep(long time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException interruptedexception) {
        }
    }

    final void clearKey() {
        keyAction = Integer.MAX_VALUE;
    }

    /**
     * Normal waiting: returns on the first key, which it consumes.
     */
    final int waitForKey(long time) {
        return waitForInput(time, false);
    }

    /**
     * Waits for a key and returns its game action, or Integer.MAX_VALUE if none came. A timeout
     * of 0 waits with no limit. A negative timeout returns Integer.MAX_VALUE at once and leaves
     * any pending key in place. In movement mode (handleMouse true) a key never ends the wait early, so the
     * whole timeout acts as the frame time.
     */
    final int waitForInput(long timeout, boolean handleMouse) {
        keyWait = handleMouse;
        if (timeout < 0L) {
            return Integer.MAX_VALUE;
        }
        do {
            if (keyAction != Integer.MAX_VALUE && !handleMouse) {
                break;
            }
            // Each 10 ms poll takes 10 from the timeout, so 300 gives about 30 polls, and 1 ends
            // on the first check.
            if (timeout > 0L && (timeout -= 10) <= 0L) {
                break;
            }
            sleep(10L);
        } while (true);
        int key = keyAction;
        // Movement mode leaves the key in place for the next frame.
        if (!handleMouse) {
            clearKey();
        }
        return key;
    }

    /**
     * Little-endian: 0x01020304 becomes bytes 04 03 02 01 from begin; the unsigned shift keeps
     * negative values from filling with sign bits.
     */
    static final void writeInt(int indata, byte dst[], int begin) {
        for (int i = 0; i < 4; i++) {
            dst[begin++] = (byte)(indata & 0xff);
            indata >>>= 8;
        }

    }

    /**
     * Reverse of writeInt: walks from the high byte at begin + 3 down, so 04 03 02 01 reads back
     * as 0x01020304; the 0xff mask stops byte sign extension.
     */
    static final int readInt(byte src[], int begin) {
        int rc = 0;
        for (int i = 3; i >= 0; i--) {
            rc <<= 8;
            rc |= 0xff & src[begin + i];
        }

        return rc;
    }

    /**
     * Levels up to 17 are names texts[69..86]; larger values are shown in halves, e.g. 74 gives 37
     * and 79 gives 39.5, followed by a fixed suffix.
     */
    static final String levelName(byte level) {
        if (level <= 17) {
            return texts[69 + level];
        } else {
            return (new StringBuffer()).append(level / 2).append(level % 2 != 0 ? ".5" : "").append("\u5ea6").toString();
        }
    }

    /**
     * Row 0 holds results by examination t for t of 2 and up; rows 1 and 2 hold results by
     * sub-choice t2 for t 0 and 1.
     */
    static final byte lookupEffect(int t, int t2) {
        if (t < 2) {
            return effectTable[t + 1][t2];
        } else {
            return effectTable[0][t];
        }
    }

    /**
     * Big-endian UTF-16: each byte pair, high then low, makes one char; len counts bytes, so an
     * odd last byte is dropped.
     */
    static final char[] readChars(byte c[], int offset, int len) {
        char t[] = new char[len / 2];
        for (int i = 0; i < t.length; i++) {
            t[i] = (char)(0xff00 & (c[offset + i * 2] << 8) | 0xff & c[offset + i * 2 + 1]);
        }

        return t;
    }

    /**
     * Both resources are raw byte tables. /str.png holds 150 dialogues, each a length byte
     * counting bytes and then the chars; /strings.png holds 151 texts whose length byte counts
     * chars, hence length + length bytes.
     */
    static final void loadStrings() throws Exception {
        InputStream is = "".getClass().getResourceAsStream("/str.png");
        dialogues = new char[150][];
        byte data[] = readStream(is);
        int offset = 0;
        byte length = 0;
        for (int i = 0; i < 150; i++) {
            length = data[offset++];
            dialogues[i] = readChars(data, offset, length);
            offset += length;
        }

        is = "".getClass().getResourceAsStream("/strings.png");
        texts = new String[151];
        data = readStream(is);
        offset = 0;
        length = 0;
        for (int i = 0; i < 151; i++) {
            length = data[offset++];
            char t[] = readChars(data, offset, length + length);
            texts[i] = new String(t);
            offset += length + length;
        }

    }
    
    /**
     * Three sections, each a 4-byte little-endian byte count read with readInt followed by that
     * many bytes of chars; the offsets step past each count and body in turn.
     */
    static final char[][] loadHelp() throws Exception {
        InputStream is = texts.getClass().getResourceAsStream("/help.png");
        char[][] help = new char[3][];
        byte data[] = readStream(is);
        int offset = 0;
        int length = 0;
        length = readInt(data, offset);
        help[0] = readChars(data, 4, length);
        offset = 4 + length;
        length = readInt(data, offset);
        help[1] = readChars(data, 4 + offset, length);
        offset = 4 + offset + length;
        length = readInt(data, offset);
        help[2] = readChars(data, 4 + offset, length);
        return help;
    }

    /**
     * Reads to end of stream into a buffer that grows by 1024 bytes whenever full, then returns an
     * exact-size copy; an IOException gives null, and the stream is closed either way.
     */
    static final byte[] readStream(InputStream is) {
        try {
            int bytesRead = 0;
            byte buffer[] = new byte[1024];
            int position = 0;
            byte buffer2[] = null;
            while ((bytesRead = is.read(buffer, position, buffer.length - position)) != -1) {
                position += bytesRead;
                if (position == buffer.length) {
                    buffer2 = new byte[buffer.length + 1024];
                    System.arraycopy(buffer, 0, buffer2, 0, position);
                    buffer = buffer2;
                    buffer2 = null;
                }
            }
            buffer2 = new byte[position];
            System.arraycopy(buffer, 0, buffer2, 0, position);
            return buffer2;
        } catch (IOException ioexception) {
            return null;
        } finally {
            try {
                is.close();
            } catch (IOException ioexception1) {
            }
        }
        
    }

    /**
     * keyAction starts at the no-key value; the colors are white text, orange accent and black
     * ink.
     */
    public HospitalGame() {
        keyAction = Integer.MAX_VALUE;
        isRunning = true;
        textColor = 0xffffff;
        accentColor = 0xff7800;
        inkColor = 0;
        money = 0;
        reputation = 0;
        debt = 0;
        cures = 0;
        failures = 0;
        deaths = 0;
        rank = 1;
        stage = 0;
        turns = 0;
        keyWait = false;
    }

    /**
     * Game thread; all screens and waits run on it rather than on the UI thread.
     */
    final void start() {
        (new Thread(this)).start();
    }

    /**
     * Only clears isRunning; loops notice it at their next check.
     */
    public final void stop() {
        isRunning = false;
    }

    /**
     * Integer.MAX_VALUE is the "no key" sentinel that every wait loop compares against.
     */
    int             keyAction;
    /**
     * True while waitForInput runs in movement mode; keyReleased clears the key only then.
     */
    boolean         keyWait;
    /**
     * Cleared by stop and quit; each screen loop checks it.
     */
    boolean         isRunning;
    Random            random;
     
    Image           buffer;
    Graphics        graphics;
    Font            font;

    int             textColor;
    int             accentColor;
    int             inkColor;

    int             money;
    int             reputation;
    int             debt;
    int             cures;
    int             failures;
    int             deaths;
    byte            rank;
    /**
     * stage counts eventful ward visits and turns all ward visits; doWardRound forces a debt event
     * at stage 2 or turns 7, and treatPatient lowers both. Neither is saved.
     */
    byte            stage;
    byte            turns;

    /**
     * Filled by loadStrings; indexes in use include 69..86 levels, 87..115 examinations, 116..120
     * treatment categories and 121..150 diagnoses in cond order.
     */
    static String texts[];
    static PngSheet   images       = null;

    /**
     * Rows are read by lookupEffect; each value is a desc for playScene and levelName.
     */
    final static byte effectTable[][] = {
        {
            0, 0, 0, 74, 0, 0, 0, 0, 3, 0
        }, {
            0, 0, 0, 0, 3, 3, 0, 3, 0, 0, 0, 0, 0, 3
        }, {
            0, 0, 0, 0, 0
        }
    };

    /**
     * One row per treatment category, in the order of texts[116..120]; drugIndex gives item
     * indexes into these rows.
     */
    final static String drugNames[][] = {
        {
            "\u89e3\u70ed\u9547\u75db\u5242", "\u9547\u9759\u5242", "\u8840\u7ba1\u6269\u5f20\u5242", "\u98ce\u70ed\u53cb", "\u611f\u5192\u836f", "\u9999\u8549", "\u963f\u65af\u5339\u7075", "\u80a0\u866b\u6e05", "\u6d88\u708e\u836f", "\u6297\u8fc7\u654f\u836f", 
            "\u80c3\u4e73", "\u7ef4\u751f\u7d20", "\u80be\u4e0a\u817a\u76ae\u80a4\u7c7b\u56fa\u9187", "\u6c2f\u594e\u5b81"
        }, {
            "\u6b62\u75db\u5242", "\u514d\u75ab\u8840\u6e05\u7403\u86cb\u767d", "\u4eba\u7c7b\u7403\u86cb\u767d", "\u76d8\u5c3c\u897f\u6797", "\u7834\u4f24\u98ce\u9488", "\u72c2\u72ac\u75c5\u75ab\u82d7", "\u81ea\u4e3b\u795e\u7ecf\u836f", "\u6297\u6bd2\u5242", "\u8840\u7ba1\u589e\u538b\u7d20", "\u9752\u9709\u7d20"
        }, {
            "\u6297\u5fc3\u5f8b\u4e0d\u6574\u836f", "\u56db\u73af\u9709\u7d20"
        }, {
            "\u964d\u8111\u538b\u836f", "\u8f93\u8840"
        }, {
            "\u75f1\u5b50\u818f", "\u8db3\u723d"
        }
    };

    /**
     * Indexed by cond; treatPatient uses it only for the death odds of a wrong treatment.
     */
    final static byte drugPrices[] = {
        100, 90, 120, 50, 80, 90, 90, 90, 80, 90, 100, 100, 100, 40, 85, 50, 
        10, 60, 70, 30, 45, 90, 10, 40, 90, 45, 90, 80, 60, 100
    };

    /**
     * drugIndex[cond] is {category, item}, the one treatment counted as right; e.g. cond 13 needs
     * category 3, item 0.
     */
    final static byte drugIndex[][] = {
        {
            0, 0
        }, {
            0, 1
        }, {
            1, 0
        }, {
            2, 0
        }, {
            0, 2
        }, {
            1, 1
        }, {
            1, 2
        }, {
            0, 4
        }, {
            0, 5
        }, {
            0, 6
        }, 
        {
            1, 3
        }, {
            0, 7
        }, {
            0, 7
        }, {
            3, 0
        }, {
            0, 8
        }, {
            1, 4
        }, {
            1, 5
        }, {
            0, 9
        }, {
            1, 6
        }, {
            1, 7
        }, 
        {
            0, 10
        }, {
            3, 1
        }, {
            3, 1
        }, {
            1, 8
        }, {
            0, 12
        }, {
            2, 1
        }, {
            4, 0
        }, {
            0, 13
        }, {
            1, 9
        }, {
            4, 1
        }
    };

    /**
     * eventTable[cond] overrides lookupEffect in playScene; an empty row keeps the general result
     * for every examination.
     */
    final static byte eventTable[][][] = {
        {
            new byte[] {
                0, 0, 2
            }, new byte[] {
                0, 1, 2
            }, new byte[] {
                2, 13
            }, new byte[] {
                3, 79
            }
        }, {
            new byte[] {
                3, 77
            }, new byte[] {
                4, 16
            }, new byte[] {
                0, 2, 2
            }
        }, {
            new byte[] {
                0, 0, 1
            }, new byte[] {
                5, 12
            }
        }, {
            new byte[] {
                4, 17
            }
        }, 
        new byte[0][], {
            new byte[] {
                0, 4, 4
            }, new byte[] {
                3, 77
            }
        }, {
            new byte[] {
                0, 5, 4
            }, new byte[] {
                2, 13
            }
        }, {
            new byte[] {
                3, 77
            }
        }, {
            new byte[] {
                0, 6, 2
            }, new byte[] {
                9, 6
            }
        }, {
            new byte[] {
                0, 7, 4
            }, new byte[] {
                2, 13
            }, new byte[] {
                3, 77
            }
        }, {
            new byte[] {
                2, 13
            }, new byte[] {
                3, 79
            }
        }, {
            new byte[] {
                6, 8
            }
        }, {
            new byte[] {
                6, 9
            }
        }, {
            new byte[] {
                0, 8, 1
            }, new byte[] {
                3, 77
            }
        }, 
        {
            new byte[] {
                1, 0, 1
            }, new byte[] {
                1, 1, 1
            }, new byte[] {
                1, 2, 1
            }
        }, {
            new byte[] {
                7, 11
            }
        }, {
            new byte[] {
                3, 77
            }
        }, {
            new byte[] {
                2, 12
            }, new byte[] {
                8, 4
            }
        }, new byte[0][], {
            new byte[] {
                0, 9, 1
            }, new byte[] {
                1, 3, 1
            }
        }, {
            new byte[] {
                0, 10, 2
            }, new byte[] {
                2, 14
            }, new byte[] {
                0, 3, 5
            }
        }, {
            new byte[] {
                0, 6, 2
            }
        }, 
        {
            new byte[] {
                0, 6, 2
            }, new byte[] {
                3, 77
            }
        }, {
            new byte[] {
                0, 11, 1
            }, new byte[] {
                0, 12, 1
            }, new byte[] {
                1, 4, 2
            }
        }, new byte[0][], {
            new byte[] {
                0, 11, 1
            }, new byte[] {
                0, 12, 1
            }, new byte[] {
                6, 10
            }
        }, {
            new byte[] {
                2, 12
            }, new byte[] {
                3, 77
            }
        }, {
            new byte[] {
                0, 0, 2
            }, new byte[] {
                0, 6, 0
            }
        }, {
            new byte[] {
                0, 6, 2
            }, new byte[] {
                0, 13, 4
            }, new byte[] {
                2, 12
            }
        }, {
            new byte[] {
                2, 13
            }
        }
    };

    /**
     * Indexed by rank; shown by showStatus and in rank-change messages.
     */
    final static String rankNames[] = {
        "\u5eb8\u533b", "\u5b9e\u4e60\u533b\u5e08", "\u521d\u7ea7\u533b\u5e08", "\u9ad8\u7ea7\u533b\u5e08", "\u4e3b\u4efb\u533b\u5e08", "\u9662\u957f"
    };

    /**
     * rankThresholds[i] is the lowest reputation minus debt that earns rank i.
     */
    final static int rankThresholds[] = {
        Integer.MIN_VALUE, -20, 10, 50, 100, 200
    };

    /**
     * Indexed by rank; the gift size, the debt payment, the hint fee and the bonus all scale with
     * it.
     */
    final static short costs[] = {
        1000, 3000, 6000, 10000, 15000, 30000
    };

    /**
     * Patient lines, five per condition, filled by loadStrings.
     */
    static char dialogues[][];

}
