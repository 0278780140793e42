/*
 * Looks up verses in quran_ru.json's translation field through QuranText's loader.
 */
package com.selvario.quran_alkareem.translations;

public class Ru extends Lang
{
    public String getVerse(int surah, int verse)
    {
        return QuranText.verse("quran_ru.json", "translation", surah, verse);
    }
}
