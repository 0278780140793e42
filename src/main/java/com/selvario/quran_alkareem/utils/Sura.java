/*
 * Describes one surah for lists: names, type, info text, translated title and a checked flag, with
 * verse count and surah number held as strings. Sorting parses the surah number as an integer, so
 * order is numeric rather than text order.
 */
package com.selvario.quran_alkareem.utils;

public class Sura implements Comparable
{
    private String arabicName;
    private String translName;
    private String type;
    /**
     * Text, not a number; setAyatsNumber can replace it after construction.
     */
    private String ayatsNumber;
    private String suraNumber;
    private String infos;
    private String translTitle;
    /**
     * Not set by the constructor, so false until setChecked.
     */
    private boolean isChecked;

    public Sura(String arabName, String translationName, String ayatNumber, String suraNbr, String pInfos, String pType, String pTranslTitle)
    {
        arabicName = arabName;
        translName = translationName;
        ayatsNumber = ayatNumber;
        suraNumber = suraNbr;
        infos = pInfos;
        type = pType;
        translTitle = pTranslTitle;
    }

    public void setAyatsNumber(String pAyatsNumber)
    {
        ayatsNumber = pAyatsNumber;
    }

    public String getArabicName()
    {
        return arabicName;
    }

    public String getTranslName()
    {
        return translName;
    }

    public String getType()
    {
        return type;
    }

    public String getAyatsNumber()
    {
        return ayatsNumber;
    }

    public String getSuraNumber()
    {
        return suraNumber;
    }

    public String getInfos()
    {
        return infos;
    }

    public String getTranslTitle()
    {
        return translTitle;
    }

    public boolean isChecked()
    {
        return isChecked;
    }

    public void setChecked(boolean pIsChecked)
    {
        isChecked = pIsChecked;
    }


    /**
     * Sort method
     */
    @Override
    public int compareTo(Object otherSura)
    {
        // A null or non-numeric suraNumber throws NumberFormatException, and a non-Sura argument
        // throws ClassCastException.
        int pos1 = Integer.parseInt(this.getSuraNumber());
        int pos2 = Integer.parseInt(((Sura) otherSura).getSuraNumber());
        // Example: "9" against "10" gives 9 < 10 and returns -1, where comparing the strings would
        // put "10" first.
        return (pos1 > pos2) ? 1 : (pos1 == pos2) ? 0 : -1;
    }

}
