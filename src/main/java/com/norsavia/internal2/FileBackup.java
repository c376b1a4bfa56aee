/*
 * Moves plain files from one directory into another. Any file it would overwrite is kept by
 * renaming it in the target directory to a fixed prefix plus its name. Each move returns the
 * backups it made; when a rename fails, the backups gathered so far are renamed back over the
 * moved files and null is returned. The same prefix, rebuilt by decodeString on every call, lets
 * findBackup, restoreBackups and renameBackups recognise backup names and strip the prefix.
 */
package com.norsavia.internal2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class FileBackup {
    private static final byte[] encodedPrefix = {36, -91, -59, 86, 0};
    private static int override = 188;

    public static List<File> moveFiles(File sourceDir, File targetDir) {
        return FileBackup.moveFiles(sourceDir, targetDir, null);
    }

    /**
     * Subdirectories are skipped. On the first failing file, this method rolls back only the
     * backups of earlier files, since the failing moveFile call has already rolled back its own.
     * It then returns null instead of a list.
     */
    public static List<File> moveFiles(File sourceDir, File targetDir, List<File> moved) {
        ArrayList<File> backups = new ArrayList<File>();
        for (File source : sourceDir.listFiles()) {
            if (source.isDirectory()) continue;
            List<File> fileBackups = FileBackup.moveFile(source, targetDir, moved);
            if (fileBackups == null) {
                FileBackup.renameBackups(backups, targetDir);
                return null;
            }
            backups.addAll(fileBackups);
        }
        return backups;
    }

    public static List<File> moveFile(File source, File targetDir, List<File> moved) {
        String name = source.getName();
        ArrayList<File> backups = new ArrayList<File>();
        File target = new File(targetDir, name);
        if (target.exists()) {
            StringBuilder builder = new StringBuilder();
            byte key = encodedPrefix[4];
            File backup = new File(targetDir, builder.append(FileBackup.decodeString(key, key, key).intern()).append(target.getName()).toString());
            // Clears any stale backup with the same name first, because renameTo onto an existing
            // file may fail.
            backup.delete();
            if (!target.renameTo(backup)) {
                FileBackup.renameBackups(backups, targetDir);
                return null;
            }
            backups.add(backup);
        }
        // If this rename fails after the old target was backed up, the backup is renamed back so
        // the target directory keeps its previous file.
        if (!source.renameTo(target)) {
            FileBackup.renameBackups(backups, targetDir);
            return null;
        }
        // When a list is given, it collects every successfully moved target across calls.
        if (moved != null) {
            moved.add(target);
        }
        return backups;
    }

    public static File findBackup(List<File> list, String name) {
        for (File file : list) {
            String fileName = file.getName();
            StringBuilder builder = new StringBuilder();
            byte key = encodedPrefix[4];
            if (fileName.equals(builder.append(FileBackup.decodeString(key, key, key).intern()).append(name).toString())) {
                return file;
            }
        }
        return null;
    }

    /**
     * Deletes the named entries in dir, then renames every prefixed file in backupDir back to its
     * unprefixed name inside backupDir. Nothing is renamed if backupDir cannot be listed.
     */
    public static void restoreBackups(File dir, File backupDir, String[] names) {
        FileBackup.deleteFiles(dir, names);
        ArrayList<File> backups = new ArrayList<File>();
        File[] files = backupDir.listFiles();
        if (files != null) {
            for (File file : files) {
                String name = file.getName();
                byte key = encodedPrefix[4];
                if (name.startsWith(FileBackup.decodeString(key, key, key).intern())) {
                    backups.add(file);
                }
            }
            FileBackup.renameBackups(backups, backupDir);
        }
    }

    public static void deleteFiles(File dir, String[] names) {
        for (String name : names) {
            File file = new File(dir, name);
            if (file.exists()) {
                FileUtils2.deleteRecursively(file);
            }
        }
    }

    public static void renameBackups(List<File> list, File dir) {
        for (File backup : list) {
            String name = backup.getName();
            byte key = encodedPrefix[4];
            // Strips exactly the prefix length, so each listed file is expected to carry the
            // prefix. The unprefixed file is deleted first so the rename can take its place.
            File original = new File(dir, name.substring(FileBackup.decodeString(key, key, key).intern().length()));
            original.delete();
            backup.renameTo(original);
        }
    }

    public static void deleteAll(List<File> list) {
        for (File file : list) {
            file.delete();
        }
    }

    // Rebuilds an obfuscated string from the running deltas in encodedPrefix
    private static String decodeString(int posSeed, int lengthSeed, int charSeed) {
        // Each next byte adds the following encodedPrefix entry to the previous one, with the
        // start, length and first value derived from the seeds.
        int length = 2 - 3 * lengthSeed;
        int pos = 3 - 4 * posSeed;
        int value = 35 - 2 * charSeed;
        byte[] out = new byte[length];
        int index = 0;
        while (true) {
            out[index++] = (byte) value;
            if (index == length) {
                return new String(out, 0);
            }
            pos++;
            value += encodedPrefix[pos];
        }
    }
}
