/*
 * Drives the whole game through a Phone. Each test starts a fresh emulator run, presses keys or
 * picks menu rows, and then checks pixels of the screen buffer, method names on the game thread's
 * stack, or game fields read by reflection. Between steps, tests also write figures, stage and the
 * random source to set up a case. Every expected value therefore depends on the key sequence
 * reaching exactly the intended screen. Menu rows count from 0 at the top.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** Each job of the game played with keys, from MainMidlet's start in the emulator. */
public class GameTest {
    /**
     * The emulator's key codes, renamed from Phone so the tests read as key names.
     */
    static final int UP = Phone.UP, DOWN = Phone.DOWN, LEFT = Phone.LEFT, FIRE = Phone.FIRE, BACK = Phone.BACK;
    Phone p;

    @Before
    public void start() throws Exception {
        // Each test gets a new emulator run, so no figures or screens carry over; Phone skips game
        // threads left by earlier tests.
        p = new Phone();
    }

    int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        // Reads one ARGB value into rgb[0], using offset 0, scan length 1 and a 1 by 1 region at
        // (x, y).
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }

    /** Whether the screen at (x, y) shows the colour of picture id. */
    boolean shows(int id, int x, int y) throws Exception {
        // The picture is loaded afresh through the game's loadImage and only its top-left pixel is
        // compared, so a picture counts as shown when the screen pixel has that corner's colour.
        return pixel((Image) p.get("buffer"), x, y) == pixel((Image) p.call("loadImage", id), 0, 0);
    }

    /** From the main menu: a visit in which the patient is asked, diagnosed and treated. */
    void visit(int diagnosis, int kind, int drug) throws Exception {
        // Fire on the main menu's top row starts a visit, and the next fire takes the treatment
        // menu's top row, which asks the patient; until then clicks through the answers.
        p.key(FIRE);
        p.key(FIRE);
        p.until("treatPatient");
        // Row 2 diagnoses and is followed by the diagnosis row; row 3 treats and is followed by
        // the kind and the drug.
        p.pick(2);
        p.pick(diagnosis);
        p.pick(3);
        p.pick(kind);
        p.pick(drug);
    }

    @Test
    public void startShowsSplashThenTitle() throws Exception {
        // The first screen shows picture 40 at (16, 16), and one fire brings picture 2.
        assertTrue(p.on("run"));
        assertTrue(shows(40, 16, 16));
        p.key(FIRE);
        assertTrue(shows(2, 16, 16));
        p.key(FIRE);
        // The third screen still waits inside run but not yet in runMenu; one more fire opens the
        // title menu.
        assertTrue(p.on("run") && !p.at("runMenu"));
        assertTrue(shows(0, 0, 0));
        p.key(FIRE);
        assertTrue(p.at("runMenu"));
    }

    @Test
    public void sheetAndFilesGiveEveryPictureAtItsSize() throws Exception {
        int[] ids = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 30, 31, 32, 33, 34, 40};
        // Each size is width × 1000 + height, so 128128 is 128 by 128 and 8020 is 8 by 20; the ids
        // skip 27 to 29 and 35 to 39.
        int[] sizes = {128128, 128128, 96088, 128128, 90100, 60100, 8020, 20020, 20020, 128128, 105040, 128100, 12012, 128128, 105040, 105040,
            12030, 16028, 20030, 24030, 128128, 16040, 96128, 96128, 96128, 96128, 96128, 128128, 27020, 27020, 38006, 60018, 96088};
        for (int i = 0; i < ids.length; i++) {
            Image image = (Image) p.call("loadImage", ids[i]);
            assertEquals("id " + ids[i], sizes[i], image.getWidth() * 1000 + image.getHeight());
        }
        // Pictures 31 and 32 share the size 27 by 20, so their first pixels are compared to show
        // they are different pictures.
        assertNotEquals(pixel((Image) p.call("loadImage", 31), 0, 0), pixel((Image) p.call("loadImage", 32), 0, 0));
        // An id past the last picture gives null rather than an exception.
        assertNull(p.call("loadImage", 41));
    }

    @Test
    public void textsAndHelpLoad() throws Exception {
        p.call("loadStrings");
        String[] texts = (String[]) p.get("texts");
        char[][] dialogues = (char[][]) p.get("dialogues");
        char[][] help = (char[][]) p.call("loadHelp");
        // texts holds one entry more than dialogues, and every entry, like each of the three help
        // pages, must be non-empty.
        assertEquals(151, texts.length);
        assertEquals(150, dialogues.length);
        assertEquals(3, help.length);
        for (String t : texts) {
            assertTrue(t.length() > 0);
        }
        for (char[] d : dialogues) {
            assertTrue(d.length > 0);
        }
        for (char[] h : help) {
            assertTrue(h.length > 0);
        }
    }

    @Test
    public void newGameShowsIntroductionThenMainMenu() throws Exception {
        p.titleMenu();
        p.key(FIRE);
        assertTrue(p.at("drawDialog"));
        p.until("showMainMenu");
        // a new game after one is left for the title starts from nothing again
        p.figures(900, 9, 3, 1, 2, 1, 2);
        p.set("stage", (byte) 1);
        p.pick(3);
        p.pick(3);
        p.newGame();
        // A new game sets every figure to 0 except rank, which starts at 1, and also puts stage
        // back to 0.
        assertArrayEquals(new int[] {0, 0, 0, 0, 0, 0, 1}, p.figures());
        assertEquals(0, p.num("stage"));
    }

    @Test
    public void helpPagesScrollAndReturn() throws Exception {
        p.titleMenu();
        // Title row 2 opens the about screen, and its row 1 opens the paged help.
        p.pick(2);
        p.pick(1);
        assertTrue(p.on("drawPagedText"));
        // The hash must change on a scroll down and come back exactly on scroll up, so the same
        // page is redrawn.
        int top = p.screenHash();
        p.key(DOWN);
        assertNotEquals(top, p.screenHash());
        p.key(UP);
        assertEquals(top, p.screenHash());
        p.key(BACK);
        assertTrue(p.on("showAbout"));
        p.pick(3);
        assertTrue(p.on("run") && p.at("runMenu"));
    }

    @Test
    public void loadFromTitleRestoresSlotAndEmptySlotFails() throws Exception {
        p.newGame();
        // A negative money value and a rank above 1 check that every figure and its sign survive
        // the save; the rows are system 3, save 1, slot 2.
        p.figures(-1234567, 77, 5, 12, 3, 2, 4);
        p.pick(3);
        p.pick(1);
        p.pick(2);
        p.until("showMainMenu");
        p.pick(3);
        p.pick(3);
        p.figures(0, 0, 0, 0, 0, 0, 1);
        // After going back to the title, the prompt needs one fire before the title menu; title
        // row 1 loads.
        p.key(FIRE);
        p.pick(1);
        // The load list is expected one row below the save list, with the autosave at row 0, so
        // the slot saved from row 2 loads from row 3.
        p.pick(3);
        assertTrue(p.on("showMainMenu"));
        assertArrayEquals(new int[] {-1234567, 77, 5, 12, 3, 2, 4}, p.figures());

        p.pick(3);
        p.pick(3);
        p.key(FIRE);
        p.pick(1);
        // Row 5 names a slot never saved: a dialog appears, and closing it returns to the title
        // menu, not the main menu.
        p.pick(5);
        assertTrue(p.at("drawDialog"));
        p.key(FIRE);
        assertTrue(p.on("run") && p.at("runMenu"));
    }

    @Test
    public void visitAsksExaminesDiagnosesAndTreats() throws Exception {
        p.newGame();
        // The first draw, 7, becomes the patient's condition.
        p.draws(7, 0, 0);
        p.key(FIRE);
        p.key(FIRE);
        assertTrue(p.at("drawDialog"));
        p.until("treatPatient");
        // Examination row 3 plays a scene; fire leaves it back to the treatment menu.
        p.pick(1);
        p.pick(3);
        assertTrue(p.on("playScene"));
        p.key(FIRE);
        p.pick(2);
        // Diagnosing 7 and giving drug 4 of kind 0 cures; the test expects reputation 4, debt 1
        // and one cure.
        p.pick(7);
        p.pick(3);
        p.pick(0);
        p.pick(4);
        p.until("showMainMenu");
        assertArrayEquals(new int[] {0, 4, 1, 1, 0, 0, 1}, p.figures());
    }

    /** A visit from no figures with these draws, diagnosis and drug of kind 0, then the figures. */
    void outcome(int[] draws, int diagnosis, int drug, int... figures) throws Exception {
        // Figures are reset first, so the expected array is the result of this one visit alone.
        p.figures(0, 0, 0, 0, 0, 0, 1);
        p.draws(draws);
        visit(diagnosis, 0, drug);
        p.until("showMainMenu");
        assertArrayEquals(figures, p.figures());
    }

    @Test
    public void visitOutcomesFollowDiagnosisAndTreatment() throws Exception {
        p.newGame();
        // asked nothing yet: diagnosing is refused; not diagnosed: treating is refused
        p.draws(7, 0, 0);
        p.key(FIRE);
        p.pick(2);
        // until returns to the treatment menu, so a refusal does not end the visit.
        assertTrue(p.at("drawDialog"));
        p.until("treatPatient");
        p.pick(3);
        assertTrue(p.at("drawDialog"));
        p.until("treatPatient");
        // leaving: no reputation change, one incident
        p.pick(4);
        p.until("showMainMenu");
        assertArrayEquals(new int[] {0, 0, 1, 0, 0, 0, 1}, p.figures());

        // condition 7 is cured by drug 4 of kind 0; a wrong drug kills on a draw of 1
        outcome(new int[] {7, 0, 0, 0}, 7, 0, 0, 1, 1, 0, 1, 0, 1);
        outcome(new int[] {7, 0, 0}, 0, 4, 0, 2, 1, 0, 1, 0, 1);
        outcome(new int[] {7, 0, 0, 0}, 0, 0, 0, -1, 2, 0, 1, 0, 1);
        // A fourth draw of 1 makes the wrong drug fatal; money then falls by the fifth draw, 500
        // here and 700 in the next case, with one death.
        outcome(new int[] {7, 0, 0, 1, 500}, 7, 0, -500, -3, 3, 0, 1, 1, 1);
        outcome(new int[] {7, 0, 0, 1, 700}, 0, 0, -700, -5, 4, 0, 1, 1, 1);

        // with half the rank's cost the answer can be bought, and is paid once
        p.figures(2000, 0, 0, 0, 0, 0, 1);
        p.draws(7, 0, 0);
        p.key(FIRE);
        p.pick(5);
        p.until("treatPatient");
        p.pick(5);
        p.until("treatPatient");
        p.pick(4);
        p.until("showMainMenu");
        assertEquals(-1000, p.num("money"));
    }

    @Test
    public void rankFollowsReputationLessIncidentsAndTenthCasePaysBonus() throws Exception {
        p.newGame();
        // Starting from reputation 49 and 9 cures at rank 1, the cure adds 4 reputation (53) and
        // makes the tenth cure; the test expects money 10000 and rank 3.
        p.figures(0, 49, 0, 9, 0, 0, 1);
        p.draws(7, 0, 0);
        visit(7, 0, 4);
        p.until("showMainMenu");
        assertArrayEquals(new int[] {10000, 53, 1, 10, 0, 0, 3}, p.figures());

        // With reputation -100 at rank 3, a visit left through row 4 drops rank to 0.
        p.figures(0, -100, 0, 0, 0, 0, 3);
        p.draws(7, 0, 0);
        p.key(FIRE);
        p.pick(4);
        p.until("showMainMenu");
        assertEquals(0, p.num("rank"));
    }

    @Test
    public void examinationsShowTheirFindings() throws Exception {
        p.newGame();
        // Condition 20 is drawn; in the examination menu, row 2 shows a picture, row 4 the monitor
        // and row 5 the listening tool.
        p.draws(20, 0, 0);
        p.key(FIRE);
        p.pick(1);
        p.pick(2); // the picture of condition 20 shows finding 8
        assertTrue(shows(8, 45, 80));
        p.key(FIRE);
        p.pick(1);
        p.pick(4); // the monitor scrolls strip 10 until back
        assertTrue(shows(10, 50, 40));
        p.key(BACK);
        p.pick(1);
        p.pick(5); // the listening tool: a hit tells what it hears; back ends it
        // Three ups move the listening tool onto a spot whose hit opens a dialog; fire closes the
        // dialog and back ends the tool.
        p.keys(UP, 3);
        p.key(FIRE);
        assertTrue(p.at("drawDialog"));
        p.key(FIRE);
        p.key(BACK);
        assertTrue(p.on("treatPatient"));
        p.pick(4);

        p.until("showMainMenu");
        // A second visit draws condition 1, showing that the strip depends on the condition.
        p.draws(1, 0, 0);
        p.key(FIRE);
        p.pick(1);
        p.pick(4); // condition 1 has strip 14
        assertTrue(shows(14, 50, 40));
    }

    @Test
    public void injectionGameSucceedsWithBothToolsInTurn() throws Exception {
        p.newGame();
        // A first draw of 6 on the ward round (main menu row 1) is an injection offer, and row 0
        // accepts it.
        p.draws(6, 0, 1);
        p.pick(1);
        p.until("doWardRound");
        p.pick(0);
        assertTrue(p.on("playSyringeGame"));
        // Four fires use both tools in turn; the test expects reputation 2.
        p.keys(FIRE, 4);
        p.until("showMainMenu");
        assertEquals(2, p.num("reputation"));

        // Stage is put back to 0 so the second round starts as the first did; reputation is kept.
        p.set("stage", (byte) 0);
        p.draws(6, 0);
        p.pick(1);
        p.until("doWardRound");
        p.pick(0);
        p.pick(1); // the second tool first
        p.key(FIRE);
        p.until("showMainMenu");
        // The wrong order leaves reputation at 2, its value after the first game.
        assertEquals(2, p.num("reputation"));
    }

    @Test
    public void operationGameSucceedsWithThreeToolsInTurn() throws Exception {
        p.newGame();
        p.draws(3, 0, 0);
        // Kind 2 treats with an operation, which opens the surgery game.
        visit(3, 2, 0);
        assertTrue(p.on("playSurgeryGame"));
        p.key(FIRE);
        p.keys(UP, 6); // the first tool onto the body opens it
        p.key(FIRE);   // the same press takes up the second tool, which is on its place
        p.key(FIRE);
        p.key(LEFT);
        p.key(FIRE);
        p.until("showMainMenu");
        assertArrayEquals(new int[] {0, 4, 1, 1, 0, 0, 1}, p.figures());

        // Figures are not reset, so the expected values build on those of the first operation.
        p.draws(3, 0, 0);
        visit(3, 2, 0);
        p.pick(2); // the last tool first: the operation fails
        p.key(FIRE);
        p.until("showMainMenu");
        assertArrayEquals(new int[] {0, 7, 2, 2, 0, 0, 1}, p.figures());
    }

    @Test
    public void wardRoundBringsGiftOfferAndIncidents() throws Exception {
        p.newGame();
        p.draws(0, 0, 100); // a gift: a tenth of the rank's cost and a draw
        p.pick(1);
        p.until("showMainMenu");
        assertEquals(400, p.num("money"));

        p.draws(6, 0); // an injection offer, declined
        p.pick(1);
        // Row 1 declines the offer, and stage ends at 2.
        p.until("doWardRound");
        p.pick(1);
        p.until("showMainMenu");
        assertEquals(2, p.num("stage"));

        p.set("stage", (byte) 0);
        p.draws(11, 0); // settling an incident without the money
        p.pick(1);
        p.until("doWardRound");
        p.pick(0);
        p.until("showMainMenu");
        // Only money, reputation and debt are set here; the rest carry over. Settling is expected
        // to turn 5000 and 12 into 2000 and 2.
        p.figures(5000, 0, 12);
        p.draws(11, 0); // and with it
        p.pick(1);
        p.until("doWardRound");
        p.pick(0);
        p.until("showMainMenu");
        assertArrayEquals(new int[] {2000, 0, 2, 0, 0, 0, 1}, p.figures());

        p.set("stage", (byte) 0);
        p.draws(16); // nothing happens, and the stage stays
        p.pick(1);
        p.until("showMainMenu");
        assertEquals(0, p.num("stage"));

        // With no draws left every draw is 0, and debt goes from 2 to 3.
        p.set("stage", (byte) 2); // two events: the forced outcome adds an incident
        p.pick(1);
        p.until("showMainMenu");
        assertEquals(3, p.num("debt"));
    }

    @Test
    public void statusShowsUntilAKey() throws Exception {
        p.newGame();
        // Main menu row 2 shows the status until any key.
        p.pick(2);
        assertTrue(p.on("showStatus"));
        p.key(FIRE);
        assertTrue(p.on("showMainMenu"));
    }

    @Test
    public void systemMenuContinuesSavesLoadsAndQuits() throws Exception {
        p.newGame();
        // System row 0 continues, staying on the main menu.
        p.pick(3);
        p.pick(0);
        assertTrue(p.on("showMainMenu"));
        p.figures(900, 9, 0, 1, 0, 0, 2);
        p.pick(3);
        // Save row 1 writes slot row 0; loading later takes load row 2 and list row 1, one below,
        // since the autosave comes first.
        p.pick(1);
        p.pick(0);
        p.until("showMainMenu");
        p.figures(0, 0, 0, 0, 0, 0, 1);
        p.pick(3);
        p.pick(2);
        p.pick(1);
        assertArrayEquals(new int[] {900, 9, 0, 1, 0, 0, 2}, p.figures());
        p.pick(3);
        // System row 4 quits, and the game thread must end within three seconds.
        p.pick(4);
        p.thread.join(3000);
        assertFalse(p.thread.isAlive());
    }

    @Test
    public void returnToMainMenuAutosaves() throws Exception {
        p.newGame();
        p.figures(321, 4, 1, 2, 1, 0, 1);
        // Status and one key return to the main menu, which writes the autosave; list row 0 then
        // restores it.
        p.pick(2);
        p.key(FIRE);
        p.pick(3);
        p.pick(3); // back to the title
        p.figures(0, 0, 0, 0, 0, 0, 1);
        p.key(FIRE);
        p.pick(1);
        p.pick(0);
        assertArrayEquals(new int[] {321, 4, 1, 2, 1, 0, 1}, p.figures());
    }

    @Test
    public void quitFromTitleDestroysTheMidlet() throws Exception {
        p.titleMenu();
        // Title row 3 quits; the midlet's static instance field must be cleared as well as the
        // thread ended.
        p.pick(3);
        p.thread.join(3000);
        assertFalse(p.thread.isAlive());
        assertNull(Phone.field(p.midlet.getClass(), "instance").get(null));
    }
}
