/*
 * Plain record of one hizb: where it starts and ends as surah and verse numbers, its number, and
 * its Arabic and translated names, all held in public mutable fields.
 */
package com.selvario.quran_alkareem.utils;

public class Hizb
{

    public int surah;
    public int ayat;
    public int hizbNumber;
    public int endSurah;
    public int endAyat;
    public String arabicName;
    public String translationName;

    public Hizb(int pSurah, int pAyat, int pHizbNumber,
                int pEndSurah, int pEndAyat,
                String pArabicName, String pTranslationName)
    {

        surah = pSurah;
        ayat = pAyat;
        hizbNumber = pHizbNumber;
        endSurah = pEndSurah;
        endAyat = pEndAyat;
        arabicName = pArabicName;
        translationName = pTranslationName;

    }


}
