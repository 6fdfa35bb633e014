package com.torbebex.buildings.utils;

/**
 * Kept only because ImageAdapter and NearbyListAdapter each create one in a field they never use.
 * Their images are loaded by ImageFetcher.
 */
public class ImageDownloader {
}
