package ru.jalnerex.juice.mdk;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
