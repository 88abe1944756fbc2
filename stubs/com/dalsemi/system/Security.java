// Stand-in for the board runtime's Security class: random numbers from the JVM.
package com.dalsemi.system;

import java.security.SecureRandom;

public class Security {
    private static final SecureRandom random = new SecureRandom();

    private Security() { }

    public static int getRandom() {
        return random.nextInt();
    }
}
