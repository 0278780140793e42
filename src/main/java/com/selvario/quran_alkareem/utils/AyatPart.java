/*
 * Holds one verse's Arabic, translated and transcribed text with its surah and verse numbers and
 * free-form notes. Being Serializable, it can be stored or passed whole. Instances sort by surah,
 * then by verse number.
 */
package com.selvario.quran_alkareem.utils;

import java.io.Serializable;

public class AyatPart implements Comparable, Serializable
{

    String arabicPart;
    String translationPart;
    String transcriptionPart;
    int surah;
    int ayatNumber;
    String notes;

    public AyatPart(String pArabicPart, String pTranslationPart, String pTranscriptionPart, int pSurah, int pAyatNumber)
    {
        // The four-argument constructor runs first and sets notes to empty; only then is the verse
        // number set.
        this(pArabicPart, pTranslationPart, pTranscriptionPart, pSurah);
        ayatNumber = pAyatNumber;
    }

    /**
     * Leaves ayatNumber at 0, so such parts sort before any numbered verse of the same surah.
     */
    public AyatPart(String pArabicPart, String pTranslationPart, String pTranscriptionPart, int pSurah)
    {
        arabicPart = pArabicPart;
        translationPart = pTranslationPart;
        transcriptionPart = pTranscriptionPart;
        surah = pSurah;
        notes = "";
    }

    public String getArabicPart()
    {
        return arabicPart;
    }

    public String getTranslationPart()
    {
        return translationPart;
    }

    public String getTranscriptionPart()
    {
        return transcriptionPart;
    }

    public int getSurahNumber()
    {
        return surah;
    }

    public int getAyatNumber()
    {
        return ayatNumber;
    }

    public String getNotes()
    {
        return notes;
    }

    public void setNotes(String pNotes)
    {
        notes = pNotes;
    }

    /**
     * Raw Comparable, so any argument that is not an AyatPart throws ClassCastException. Example:
     * surah 2 verse 5 against surah 2 verse 7 ties on surah, then 5 < 7 returns -1.
     */
    @Override
    public int compareTo(Object otherSura)
    {
        int pos1 = this.getSurahNumber();
        int pos2 = ((AyatPart) otherSura).getSurahNumber();
        if (pos1 > pos2)
            return 1;
        else if (pos1 == pos2)
        {
            pos1 = this.getAyatNumber();
            pos2 = ((AyatPart) otherSura).getAyatNumber();
            if (pos1 > pos2)
                return 1;
            else if (pos1 == pos2)
                return 0;
            else
                return -1;
        } else
            return -1;
    }

}
