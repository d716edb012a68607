package com.jaltaren.alquran.quran.mishary.alafasy;

public class CacheItem {
    public static CacheItem empty() { return new CacheItem(); }
}
