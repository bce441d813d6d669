import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The sound prompt, the loading screen with its progress, then the title menu. */
public class StartTest {

    @Test
    public void soundPromptThenLoadingThenTitleMenu() throws Exception {
        Emulator.start();
        Emulator.waitForStage(0x40);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForStage(1);
        assertEquals(100, Emulator.num("Battlefield", "loadProgress"));
        assertEquals(0, ((byte[]) Emulator.get("Battlefield", "selectedRows"))[0]);
    }
}
