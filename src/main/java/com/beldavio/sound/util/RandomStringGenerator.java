/*
 * Builds a string of the requested length from upper- and lowercase ASCII letters picked at
 * random.
 */
package com.beldavio.sound.util;

import java.util.Random;

public class RandomStringGenerator {
    private static final char[] characters = "AaBbCcDdEeFfGgHhIiJjKkLlMmNnOoPpQqRrSsTtUuVvWwXxYyZz".toCharArray();

    public static String generate(int length) {
        Random random = new Random();
        StringBuilder randomString = new StringBuilder();

        // Each character is drawn uniformly from the 52 letters using a new Random created per
        // call. A length of zero or less yields an empty string.
        for (int i = 0; i < length; i++) {
            randomString.append(characters[random.nextInt(characters.length)]);
        }

        return randomString.toString();
    }
}
