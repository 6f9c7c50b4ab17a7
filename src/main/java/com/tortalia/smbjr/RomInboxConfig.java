package com.tortalia.smbjr;

import java.io.File;
import java.util.List;
import java.util.Locale;

/** The game-specific settings of the upload inbox: which files are accepted and how the
 *  staged file becomes the installed ROM. */
final class RomInboxConfig {

    /** The page's accent colour, ARGB. */
    static final int ACCENT = 0xFFFAC72E;

    /** The page's file-picker accept list. */
    static final String ACCEPT = ".gba,.agb,.bin,application/octet-stream";

    /** The game's name, as the page shows it. */
    static final String GAME = "Super Recomp Ball Jr.";

    /** Largest upload accepted, in bytes. */
    static final long MAX_UPLOAD = 32L << 20;

    /** Whether the page sends several files at once. */
    static final boolean MULTI = false;

    private RomInboxConfig() {}

    /** The hint line under the title, per language. */
    static String hint(String lang) {
        return "pt".equals(lang)
            ? "Envie a ROM .gba do seu cartucho de Super Monkey Ball Jr. (USA). Arquivos .zip não funcionam: descompacte antes."
            : "Send the .gba ROM dumped from your Super Monkey Ball Jr. (USA) cartridge. .zip files do not work: extract it first.";
    }

    private static boolean archive(String name) {
        return name.endsWith(".zip") || name.endsWith(".7z") || name.endsWith(".rar");
    }

    /** Whether an offered file may be staged, judged by name and size; archives are refused. */
    static boolean wants(String name, long size) {
        String n = name == null ? "" : name.toLowerCase(Locale.ROOT);
        // The size must lie between 192 bytes and MAX_UPLOAD (32 MiB, 33554432 bytes), inclusive.
        // Archive names are matched after lowercasing, so ".ZIP" is refused too. A null name
        // counts as empty, so only the size decides.
        return size >=192 && size <= MAX_UPLOAD && !archive(n);
    }

    /** Checks that the first staged file is this game's ROM and moves it to
     *  wifi-upload.gba in the given directory. */
    static File install(List<File> files, File rom, RomInbox.Progress p) throws RomInbox.Refused {
        // Only the first staged file is checked and installed; any others are ignored. The Refused
        // keys match the keys in Page's text tables.
        if (files.isEmpty()){ throw new RomInbox.Refused("notRom"); }
        File src = files.get(0);
        String h = RomStore.readHeader(src);
        if (h == null) throw new RomInbox.Refused("notRom");
        if (!RomStore.isSmbJr(h)) throw new RomInbox.Refused("wrongGame");
        File gba = new File(rom, "wifi-upload.gba");
        // renameTo can fail when the target already exists, so any earlier upload is removed
        // first. A rename that still fails is reported as an interrupted upload.
        gba.delete();
        if (!src.renameTo(gba)) throw new RomInbox.Refused("cut");
        return gba;
    }

    /** Extra free space needed beyond the upload itself. */
    static long extraSpace(String name, long size){ return 0; }

    static String refuseKey(String name, long size){
        // Every refused offer is reported as notRom, whatever its name or size.
        return "notRom"; }
}
