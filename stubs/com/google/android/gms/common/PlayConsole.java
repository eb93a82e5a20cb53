package com.google.android.gms.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in data: reads play-console.txt, the game's setup that the games and billing stand-ins serve. */
public final class PlayConsole {

    /** The entries of one kind ("achievement" or "product"), id to value, in the file's order. */
    public static Map<String, String> read(String kind) {
        Map<String, String> entries = new LinkedHashMap<>();
        try (InputStream in = PlayConsole.class.getResourceAsStream("/play-console.txt")) {
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                String[] words = line.trim().split("\\s+");
                if (words.length == 3 && words[0].equals(kind)) {
                    entries.put(words[1], words[2]);
                }
            }
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return entries;
    }
}
