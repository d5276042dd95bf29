package com.pelveno.core.writer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a written PDF back the way a reader does: startxref, the cross-reference table, the
 * trailer, and each object at its offset. Fails the test where the file does not hold together.
 */
public class PdfReadBack {

    private final byte[] bytes;
    private final String text;
    private final long[] offsets;
    private final String trailer;

    public PdfReadBack(byte[] bytes) {
        this.bytes = bytes;
        this.text = new String(bytes, StandardCharsets.ISO_8859_1);
        assertTrue(text.startsWith("%PDF-1.4\n"));
        Matcher start = Pattern.compile("startxref\n(\\d+)\n%%EOF\n$").matcher(text);
        assertTrue("startxref", start.find());
        int xref = Integer.parseInt(start.group(1));
        Matcher table = Pattern.compile("xref\n0 (\\d+)\n").matcher(text);
        assertTrue("xref at its offset", table.find(xref) && table.start() == xref);
        int size = Integer.parseInt(table.group(1));
        offsets = new long[size];
        int at = table.end();
        assertEquals("0000000000 65535 f\r\n", text.substring(at, at + 20));
        for (int i = 1; i < size; i++) {
            String entry = text.substring(at + 20 * i, at + 20 * i + 20);
            assertTrue(entry, entry.matches("\\d{10} 00000 n\r\n"));
            offsets[i] = Long.parseLong(entry.substring(0, 10));
            assertTrue("object " + i + " at its offset", text.startsWith(i + " 0 obj\n", (int) offsets[i]));
        }
        trailer = text.substring(at + 20 * size);
        assertTrue(trailer.startsWith("trailer\n<</Size " + size + " /Root 1 0 R>>"));
    }

    public int size() {
        return offsets.length;
    }

    /** The object's dictionary, from "obj" to its stream or "endobj". */
    public String dictionary(int number) {
        int from = (int) offsets[number] + (number + " 0 obj\n").length();
        int end = text.indexOf("\nendobj\n", from);
        int stream = text.indexOf("\nstream\n", from);
        return text.substring(from, stream >= 0 && stream < end ? stream : end);
    }

    /** The stream's data; its Length entry must be its size. */
    public byte[] streamData(int number) {
        String dict = dictionary(number);
        int from = (int) offsets[number] + (number + " 0 obj\n").length() + dict.length() + "\nstream\n".length();
        int length = Integer.parseInt(entry(dict, "Length"));
        assertTrue("Length of " + number, text.startsWith("\nendstream\nendobj\n", from + length));
        return Arrays.copyOfRange(bytes, from, from + length);
    }

    /** The value of /Key in a dictionary's text, up to the next key or its end. */
    public static String entry(String dict, String key) {
        Matcher m = Pattern.compile("/" + key + " (/[A-Za-z0-9]+|\\[[^\\]]*\\]|[^/>]*)").matcher(dict);
        return m.find() ? m.group(1).trim() : null;
    }

    /** The number n of a reference "n 0 R". */
    public static int ref(String value) {
        assertTrue(value, value.matches("\\d+ 0 R"));
        return Integer.parseInt(value.split(" ")[0]);
    }

    /** The page objects, in the order of the page tree's Kids. */
    public List<Integer> pages() {
        String pagesDict = dictionary(ref(entry(dictionary(1), "Pages")));
        List<Integer> pages = new ArrayList<Integer>();
        for (Matcher m = Pattern.compile("(\\d+) 0 R").matcher(entry(pagesDict, "Kids")); m.find(); ) {
            pages.add(Integer.parseInt(m.group(1)));
        }
        assertEquals(String.valueOf(pages.size()), entry(pagesDict, "Count"));
        return pages;
    }

    /** The image XObject drawn on a page (its only one). */
    public int image(int page) {
        Matcher m = Pattern.compile("/Resources <</XObject <</Im1 (\\d+ 0 R)>>>>").matcher(dictionary(page));
        assertTrue(dictionary(page), m.find());
        return ref(m.group(1));
    }
}
