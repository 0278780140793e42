/*
 * Abstract source of one verse's text, looked up by surah and verse number.
 */
package com.selvario.quran_alkareem.translations;

public abstract class Lang
{
     public abstract String getVerse(int surah, int verse);
}
