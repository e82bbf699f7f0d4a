/*
 * Three constants; MediaStoreHelper keeps one as its static mode, defaulting to ArtistForAll.
 */
package com.valrezo.tools.Database;

public enum ArtistUpdateType
{
    ArtistForAll,
    AlbumArtistForAll,
    AlbumArtistForCompilations
}
