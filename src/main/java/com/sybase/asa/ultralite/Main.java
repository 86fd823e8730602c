/*
 * Parses the command line, runs the analyzer on the input file and writes the generated class to
 * <ClassName>.java in the working directory.
 */
package com.sybase.asa.ultralite;

import com.sybase.asa.ultralite.automata.Analyzer;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;

/**
 * The start: java -jar ... <input> <ClassName> [-noinner] [-dump] writes <ClassName>.java.
 */
public class Main {

    public static void main(String[] args) {
        Vector<String> files = new Vector<String>();
        boolean dump = false;
        // Flags may appear anywhere. Every other argument counts as a positional name, so exactly
        // an input path and a class name must remain.
        for (String a : args) {
            if (a.equals("-noinner")) {
                Code.innerClasses = false;
            } else if (a.equals("-dump")) {
                dump = true;
            } else {
                files.addElement(a);
            }
        }
        if (files.size() != 2) {
            System.err.println("usage: <input> <ClassName> [-noinner] [-dump]");
            System.exit(2);
        }
        // Must be set before the analyzer runs, because it names both the generated class and its
        // output file.
        Code.className = files.get(1);
        try (Reader input = new FileReader(files.get(0))) {
            String text = new Analyzer().run(input, dump);
            Files.write(Paths.get(Code.className + ".java"), text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            System.err.println(files.get(0) + ": " + e.getMessage());
            System.exit(1);
        }
    }
}
