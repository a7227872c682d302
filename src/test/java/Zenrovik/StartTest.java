package Zenrovik;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsToTheShelf() throws Exception {
        Phone.start();
        assertEquals(1, GameCanvas.currentMode);
    }
}
