/*
 * Checks that the last three states recorded at start-up were 20, 21 and 1, and that player 0 is
 * then started.
 */
package fenvivel;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class StartTest extends GameTest {
    @Test
    public void splashScreensThenMainMenuWithItsMusic() throws Exception {
        assertEquals(Arrays.asList(20, 21, 1), statesAtStart.subList(statesAtStart.size() - 3, statesAtStart.size()));
        assertEquals(STARTED, playerState(0));
    }
}
