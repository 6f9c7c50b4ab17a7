package com.tortalia.smbjr;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Armazenamento do ROM nativo (GBA).
 *
 * rom.gba vive em getFilesDir() (interno). A importação copia o conteúdo em streaming
 * para rom.tmp, valida o cabeçalho GBA e só então renomeia para rom.gba, de modo que
 * rom.gba nunca fica meio-escrito.
 */
public final class RomStore {
    public static final String EXPECTED_TITLE = "MONKEYBALLJR"; // header GBA, bytes 160..171
    public static final String EXPECTED_CODE = "ALUE";          // header GBA, bytes 172..175

    private RomStore() {}

    public static File romFile(Context c) { return new File(c.getFilesDir(), "rom.gba"); }

    /** Pasta de descarte: diretório externo do app, ou o interno se não houver. */
    public static File dropDir(Context c) {
        File d = c.getExternalFilesDir(null);
        return d != null ? d : c.getFilesDir();
    }

    public static boolean hasRom(Context c) {
        File f = romFile(c);
        // Anything shorter than 512 bytes is not treated as an installed ROM.
        return f.isFile() && f.length() >= 512;
    }

    /** Primeiro .gba encontrado na pasta de descarte. */
    public static File findDropped(Context c) {
        File[] files = dropDir(c).listFiles();
        if (files == null) return null;
        for (File f : files) {
            // Returns the first match in listFiles() order, which is not sorted.
            if (f.isFile() && f.getName().toLowerCase().endsWith(".gba")) return f;
        }
        return null;
    }

    /** Apaga rom.tmp e, na pasta de descarte, os .gba e o upload.part. */
    public static void deleteDropped(Context c) {
        new File(c.getFilesDir(), "rom.tmp").delete();
        File[] files = dropDir(c).listFiles();
        if (files == null) return;
        for (File f : files) {
            String n = f.getName().toLowerCase();
            if (f.isFile() && (n.endsWith(".gba") || n.equals("upload.part"))) f.delete();
        }
    }

    /**
     * Copia o ROM para o armazenamento interno: grava em rom.tmp e, após validar o cabeçalho
     * Monkey Ball Jr., promove para rom.gba. O tmp é apagado ao final; falha de renomeação
     * lança IOException.
     *
     * @return mensagem de rejeição por ROM inválida, ou null em sucesso.
     */
    public static String importFrom(Context c, Uri uri) throws IOException {
        InputStream in = c.getContentResolver().openInputStream(uri);
        // A content provider may return null here instead of throwing.
        if (in == null) throw new IOException("cannot open " + uri);
        return importFrom(c, in);
    }

    public static String importFrom(Context c, File src) throws IOException {
        return importFrom(c, new FileInputStream(src));
    }

    public static String importFrom(Context c, InputStream in) throws IOException {
        File tmp = new File(c.getFilesDir(), "rom.tmp");
        try {
            try (OutputStream out = new FileOutputStream(tmp)) {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            } finally {
                // The input stream is closed here even when writing fails, so callers must not
                // reuse it.
                in.close();
            }
            String header = readHeader(tmp);
            if (header == null) {
                return "Arquivo invalido (nao e uma ROM de GBA). Se for .zip, descompacte antes.";
            }
            if (!isSmbJr(header)) {
                return "ROM de outro jogo (" + header + "). Escolha Super Monkey Ball Jr.";
            }
            File dst = romFile(c);
            // Removes any previous rom.gba so the rename does not depend on replacing an existing
            // file.
            dst.delete();
            if (!tmp.renameTo(dst)) throw new IOException("rename failed");
            return null;
        } finally {
            // Removes the copy after a rejection or a failure; after a successful rename tmp no
            // longer exists.
            if (tmp.exists()) tmp.delete();
        }
    }

    /** "MONKEYBALLJR/ALUE" → true (aceita qualquer código de jogo). */
    static boolean isSmbJr(String header) {
        return header != null && header.startsWith(EXPECTED_TITLE + "/");
    }

    static String readHeader(File f) {
        // 192 bytes is enough to cover the title, game code and the byte at 178.
        if (f.length() < 192) return null;
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            byte[] h = new byte[192];
            raf.readFully(h);
            if ((h[178] & 0xFF) != 0x96) return null;   // valor fixo do header GBA
            // trim() strips padding at both ends; the replace also removes NULs inside the 12
            // bytes.
            String title = new String(h, 160, 12, "US-ASCII").trim().replace("\0", "");
            String code = new String(h, 172, 4, "US-ASCII");
            return title + "/" + code;
        } catch (IOException e) {
            return null;
        }
    }
}
