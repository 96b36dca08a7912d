/*
 * Maps each MRGSArchive.MRGSArchiveType constant to a fixed case number from 1 to 13, filled once
 * when the class loads. A switch can then index ARCHIVE_TYPE_CASES by a constant's ordinal instead
 * of switching on the ordinal itself. Slots left unset hold 0, which no case number uses.
 */
package games.my.mrgs;

/**
 * Ordinal lookup table for switches over MRGSArchive.MRGSArchiveType.
 */
public abstract class ArchiveTypeSwitchMap {
    /**
     * Sized by the enum's constant count at load time, so every ordinal is a valid index. For
     * example, dataTypeInt's slot holds 5 whatever that constant's ordinal is.
     */
    public static final int[] ARCHIVE_TYPE_CASES = new int[MRGSArchive.MRGSArchiveType.values().length];

    static {
        // Each assignment has its own try. If the loaded enum lacks that constant, the
        // NoSuchFieldError is swallowed, that slot stays 0, and the remaining assignments still
        // run.
        try {
            ARCHIVE_TYPE_CASES[MRGSArchive.MRGSArchiveType.dataTypeLong.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            ARCHIVE_TYPE_CASES[MRGSArchive.MRGSArchiveType.dataTypeDouble.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            ARCHIVE_TYPE_CASES[MRGSArchive.MRGSArchiveType.dataTypeFalse.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            ARCHIVE_TYPE_CASES[MRGSArchive.MRGSArchiveType.dataTypeTrue.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            ARCHIVE_TYPE_CASES[MRGSArchive.MRGSArchiveType.dataTypeInt.ordinal()] = 5;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            ARCHIVE_TYPE_CASES[MRGSArchive.MRGSArchiveType.dataTypeNSArray.ordinal()] = 6;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            ARCHIVE_TYPE_CASES[MRGSArchive.MRGSArchiveType.dataTypeNSDate.ordinal()] = 7;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            ARCHIVE_TYPE_CASES[MRGSArchive.MRGSArchiveType.dataTypeNSDictionary.ordinal()] = 8;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            ARCHIVE_TYPE_CASES[MRGSArchive.MRGSArchiveType.dataTypeNSString.ordinal()] = 9;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            ARCHIVE_TYPE_CASES[MRGSArchive.MRGSArchiveType.dataTypeBytes.ordinal()] = 10;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            ARCHIVE_TYPE_CASES[MRGSArchive.MRGSArchiveType.dataTypeCharacter.ordinal()] = 11;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            ARCHIVE_TYPE_CASES[MRGSArchive.MRGSArchiveType.dataTypeNSNull.ordinal()] = 12;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            ARCHIVE_TYPE_CASES[MRGSArchive.MRGSArchiveType.dataTypeUndefined.ordinal()] = 13;
        } catch (NoSuchFieldError ignored) {
        }
    }
}
