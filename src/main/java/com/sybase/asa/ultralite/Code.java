/*
 * Holds the settings of one generation run, which Main sets from the command line before analysis,
 * together with the single generator instance every stage writes through.
 */
package com.sybase.asa.ultralite;

import com.sybase.asa.ultralite.GenJava.GenCode;

/**
 * The settings of one generation run and the generator that the code reaches through Code.gen.
 */
public class Code {

    public static GenCode gen = new GenCode();

    /**
     * The generated class; it holds the <table original name>_Idx constants.
     */
    public static String className;

    /**
     * With inner classes the statement and index classes are nested in the generated class.
     */
    public static boolean innerClasses = true;

    public static boolean generateJava = true;
}
