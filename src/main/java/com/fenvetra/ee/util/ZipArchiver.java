/*
 * Packs log and data files into one ZIP archive at filePath while building a text report that is
 * stored as the archive's final entry. Callers construct the archiver (which opens the stream),
 * add content through addFiles, writeEntries, writeSection or writeDatedSection, and call finish
 * last. Sections are grouped into sorted maps and copied through writeGroupWithLimit, which
 * enforces a byte budget: files that fit are copied whole, and the first file that does not fit is
 * cut to its tail. The report, the copy buffer, the open stream and the truncated flag are shared
 * by all of these calls.
 */
package com.fenvetra.ee.util;

import com.fenvetra.ee.agent.util.AgentFlags;
import com.fenvetra.ee.util.logging.AgentLogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;

public class ZipArchiver implements ArchiveSink
{
    private AgentLogger logger;
    private String filePath;
    /**
     * Caller-owned builder that every write method appends to; getReport returns this same
     * instance, and finish writes its contents into the archive.
     */
    private StringBuilder report;
    /**
     * Set once any file exceeds the size budget, and never cleared afterwards.
     */
    private boolean truncated = false;
    /**
     * Orders group keys in the section maps and file names inside prefix groups.
     */
    private FileNameComparator comparator = new FileNameComparator();
    /**
     * Single 8192-byte copy buffer reused by every entry, so copies must not run concurrently on
     * one instance.
     */
    private byte buffer[];
    private ZipOutputStream zipOutput;
    /**
     * Filled by the static initializer; indexes 0–2 and 4–6 are report fragments and formats, 3 is
     * the truncation header, 7 the report entry name, and 8–10 log or format texts.
     */
    private static final String[] strings;

    /**
     * Opens the archive file immediately, so the instance can accept entries as soon as it is
     * built.
     */
    public ZipArchiver(String filePath,
    		           StringBuilder report,
                       AgentLogger logger)
    {
        this.filePath = filePath;
        this.report = report;
        this.logger = logger;

        open();
    }

    public String getFilePath()
    {
        return filePath;
    }

    public StringBuilder getReport()
    {
        return report;
    }

    public boolean isTruncated()
    {
        return truncated;
    }

    /**
     * Any Throwable from creating the stream is logged and not rethrown, leaving zipOutput unset
     * in that case.
     */
    private void open()
    {
        try {
            buffer = new byte[8192];
            zipOutput = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(filePath)));
        } catch (Throwable we) { logger.error(strings[9], we);
        }
    }

    /**
     * Returns null for a null or empty list; otherwise it returns the result of addFiles.
     */
    public List<String> addFileList(List<String> fileNames)
    {
        if (fileNames == null || fileNames.isEmpty())
        {
            return null;
        }

        // 5242880 is 5 × 1024 × 1024, a 5 MiB budget shared by the whole list.
        return addFiles(fileNames.toArray(new String[fileNames.size()]), 5242880);
    }

    /**
     * Builds a name-to-File map with unique entry names, writes it under one shared budget
     * starting from size 0, and returns the names of files that do not exist, or null if none were
     * missing.
     */
    public List<String> addFiles(String[] fileNames, int maxSizePerSection)
    {
    	// When this value is nonzero, the loops below stop after their first pass.
    	int flag = AgentFlags.flagValue;
        if (fileNames == null || fileNames.length == 0)
        {
            return null;
        }

        List<String> missingFiles = null;
        TreeMap<String, File> fileMap = new TreeMap<String, File>();
        Set<String> names = new LinkedHashSet<String>();
        for (String fileName : fileNames)
        {
        	// Null names are skipped only while the flag is zero.
        	if((fileName == null) && (flag == 0))
        	{
        		continue;
        	}
            File file = new File(fileName);

            // A missing file is recorded, and is dropped from the archive only while the flag is
            // zero.
            if (!file.exists())
            {
                if (missingFiles == null)
                {
                    missingFiles = new ArrayList<String>();
                }

                missingFiles.add(fileName);
                if(flag == 0)
                {
                	continue;
                }
            }

            // make the entry name unique among the names already taken
            String name = file.getName();
            // Suffixes accumulate: if "a.log" and "a.log0" are both taken, the tries give "a.log0"
            // and then "a.log01"; after 100 tries the last name is used anyway.
            for (int i = 0; (i < 100) && (names.contains(name)); i++)
            {
                name = name + "" + i;
                if(flag != 0)
                {
                	break;
                }
            }

            // Keying by the unique name keeps same-named files from different folders from
            // replacing each other in the sorted map.
            fileMap.put(name, file);

            names.add(name);
            if(flag != 0)
            {
            	break;
            }
        }

        // Size starts at 0, so the budget covers only this call's files.
        writeGroupWithLimit(maxSizePerSection, 0L, fileMap);

        return missingFiles;
    }

    /**
     * Copies each file whole under its mapped entry name, in the map's iteration order, with no
     * size limit, and logs one report line per file before copying it.
     */
    public void writeEntries(Map<File, String> fileMap)
    {
    	int flag = AgentFlags.flagValue;
        FileInputStream in = null;

        BufferedInputStream bufIn = null;

        try {
            for (Map.Entry<File, String> fileEntry : fileMap.entrySet()) {
                File file = fileEntry.getKey();
                String name = fileEntry.getValue();
                String fileName = file.getName();

                // The report line is written before the copy, so a file that later fails still
                // appears in the report.
                report.append(String.format(strings[10], fileName, file.length()));
                report.append(NEWLINE);

                in = new FileInputStream(file);
                bufIn = new BufferedInputStream(in, 8192);
                ZipEntry entry = new ZipEntry(name);
                zipOutput.putNextEntry(entry);
                int amount;
                while ((amount = bufIn.read(buffer, 0, 8192)) != -1) {
                    zipOutput.write(buffer, 0, amount);
                    if(flag != 0)
                    {
                    	break;
                    }
                }
                // The entry must be closed before the next putNextEntry; the streams are then
                // closed per file, and the finally block closes the last ones again.
                zipOutput.flush();
                zipOutput.closeEntry();
                closeQuietly(in);
                closeQuietly(bufIn);
                if(flag != 0)
                {
                	break;
                }
            }
        }
        catch (Throwable ex) {
            // Any failure stops the remaining files and surfaces unchecked.
            throw new RuntimeException(ex);
        }
        finally
        {
            if (bufIn != null) {
                closeQuietly(bufIn);
            }
            if (in != null)
                closeQuietly(in);
        }
    }

    /**
     * Close failures are logged only at debug level and never propagate.
     */
    private void closeQuietly(Closeable closeable)
    {
        try
        {
            closeable.close();
        }
        catch (IOException ex)
        {
            if (logger.isDebugEnabled())
                logger.debug(strings[8], ex);
        }
    }

    /**
     * Appends a header block with the file count, groups the files by the name segment that
     * follows the header text, and writes the groups under a budget shared across the section.
     */
    public void writeSection(File[] files, int maxSizePerGroup, String header)
    {
    	int flag = AgentFlags.flagValue;
        // An empty or null array still produces a header block, so the report shows the section as
        // present but with no files.
        if ((files == null) || (files.length <= 0))
        {
            report.append(strings[1]).append(NEWLINE);
            report.append(header).append(NEWLINE);
            report.append(strings[0]).append("").append(NEWLINE);
            report.append(strings[1]).append(NEWLINE);
            return;
        }

        report.append(strings[1]).append(NEWLINE);
        report.append(header)
              .append(strings[2]).append(NEWLINE);
        report.append(strings[0]).append(files.length).append(NEWLINE);
        report.append(strings[1]).append(NEWLINE);

        // Group keys are ordered by the comparator, which fixes the order in which groups consume
        // the budget.
        TreeMap<String, TreeMap<String, File>> groupMap = new TreeMap<String, TreeMap<String, File>>(this.comparator);
        for (File file : files)
        {
            String fileName =  file.getName();
            groupByPrefix(file, groupMap, fileName, header);
            if(flag != 0)
            {
            	break;
            }
        }
        report.append(strings[1]).append(NEWLINE);

        // writeGroups appends its own closing separator after the one above.
        writeGroups(groupMap, maxSizePerGroup);
    }

    /**
     * Same layout as writeSection, but the files are grouped by their last-modified time formatted
     * with dateFormat.
     */
    public void writeDatedSection(File[] files, int maxSizePerGroup, String header, SimpleDateFormat dateFormat)
    {
    	int flag = AgentFlags.flagValue;
        if ((files == null) || (files.length <= 0))
        {
            report.append(strings[1]).append(NEWLINE);
            report.append(header).append(NEWLINE);
            report.append(strings[0]).append("").append(NEWLINE);
            report.append(strings[1]).append(NEWLINE);
        }
        else
        {
            report.append(strings[1]).append(NEWLINE);
            report.append(header)
                  .append(strings[2]).append(NEWLINE);
            report.append(strings[0]).append(files.length).append(NEWLINE);
            report.append(strings[1]).append(NEWLINE);

            TreeMap<String, TreeMap<String, File>> groupMap = new TreeMap<String, TreeMap<String, File>>(this.comparator);
            for (File file : files)
            {
                groupByDate(file, groupMap, dateFormat);
                if(flag != 0)
                {
                	break;
                }
            }
            report.append(strings[1]).append(NEWLINE);

            writeGroups(groupMap, maxSizePerGroup);
        }
        // When flagEnabled is nonzero, each call raises the shared flagValue by one, which changes
        // the loop behavior of every later call in this class.
        if(AgentFlags.flagEnabled != 0)
        {
            flag++;
            AgentFlags.flagValue = flag;
        }
    }

    /**
     * Files are expected to be named prefix, one separator character, key, then the delimiter;
     * only files with that shape are added to a group.
     */
    private void groupByPrefix(File file, Map<String, TreeMap<String, File>> groupMap, String fileName, String prefix)
    {
        // Skips the prefix and one character after it; with the prefix "trace", the key starts at
        // index 6.
        int beg = prefix.length() + 1;

        int end = fileName.indexOf("", beg);

        // if invalid pattern
        if (end == -1) {
            // A file without the delimiter joins no group, so it is never written or listed.
            return;
        }

        // Files that share this key are collected into the same inner map.
        String groupKey = fileName.substring(beg, end);
        TreeMap<String, File> fileMap = groupMap.get(groupKey);
        if (fileMap == null) {
            // Inner maps also use the name comparator, so files within a group are ordered the
            // same way as the groups.
            fileMap = new TreeMap<String, File>(this.comparator);
            groupMap.put(groupKey, fileMap);
        }

        fileMap.put(file.getName(), file);
    }

    /**
     * The group key is the file's modification time formatted by dateFormat, so the pattern's
     * precision sets how many files share a group.
     */
    private void groupByDate(File file, Map<String, TreeMap<String, File>> groupMap, SimpleDateFormat dateFormat)
    {
        String groupKey = dateFormat.format(new Date(file.lastModified()));

        TreeMap<String, File> fileMap = groupMap.get(groupKey);
        if (fileMap == null) {
            // Unlike the prefix groups, the inner map here uses natural String order.
            fileMap = new TreeMap<String, File>();
            groupMap.put(groupKey, fileMap);
        }

        fileMap.put(file.getName(), file);
    }

    /**
     * The running size carries over from one group to the next, so maxSizePerGroup bounds the
     * whole section: with a limit of 100, a 60-byte group leaves 40 bytes, and a 70-byte group
     * that follows is cut to its last 40 bytes.
     */
    private void writeGroups(Map<String, TreeMap<String, File>> groupMap, int maxSizePerGroup)
    {
    	int flag = AgentFlags.flagValue;
        long size = 0L;

    	for (String groupPrefix : groupMap.keySet())
        {
            TreeMap<String, File> fileMap = groupMap.get(groupPrefix);
            // The returned total feeds into the next group.
            size = writeGroupWithLimit(maxSizePerGroup, size, fileMap);
            if(flag != 0)
            {
            	break;
            }
        }

        report.append(strings[1]).append(NEWLINE);
    }

    /**
     * Writes one sorted map of files, starting from the size already used, and returns the new
     * running total.
     */
    private long writeGroupWithLimit(int maxSizePerGroup, long size, TreeMap<String, File> fileMap) {
    	int flag = AgentFlags.flagValue;
        if (fileMap.isEmpty())
        {
            return size;
        }

        // The greatest key is removed and written first; the remaining keys then follow in
        // ascending order.
        String fileName = fileMap.lastKey();
        File file = fileMap.remove(fileName);

        String topKey = fileName;
        // Because of the removal above, this iterator never returns the first file again.
        Iterator<String> itr = fileMap.keySet().iterator();
        FileInputStream in = null;

        BufferedInputStream bufferedIn = null;

        RandomAccessFile rAccFile = null;
        ZipEntry entry = null;
        while (file != null)
        {
            try {
                // A file is copied whole only if the running total plus its length stays within
                // the limit.
                if (size + file.length() <= maxSizePerGroup)
                {
                    size += file.length();

                    in = new FileInputStream(file);
                    bufferedIn = new BufferedInputStream(in, 8192);

                    entry = new ZipEntry(file.getName());
                    zipOutput.putNextEntry(entry);

                    int amount;
                    while ((amount = bufferedIn.read(buffer, 0, 8192)) != -1)
                    {
                        zipOutput.write(buffer, 0, amount);
                        if(flag != 0)
                        {
                        	break;
                        }

                    }
                    zipOutput.flush();
                    zipOutput.closeEntry();

                    report.append(String.format(strings[5], file.getName(), file.length()));
                    report.append(NEWLINE);

                }
                else {
                    // From here on the budget is spent, so every later file in this and the
                    // following groups lands in this branch.
                    truncated = true;

                    // only the tail of the file that still fits into the limit is written
                    long count = maxSizePerGroup - size;
                    // count is always smaller than the file length here, because size + length
                    // exceeded the limit; e.g. a limit of 5242880, size 5000000 and a 1000000-byte
                    // file give count 242880 and a seek position of 757120.
                    if (count > 0L) {
                        size += count;

                        rAccFile = new RandomAccessFile(file, "");
                        // Seeking to length minus count keeps the newest bytes of an appended log.
                        rAccFile.seek(rAccFile.length() - count);

                        int amount;
                        entry = new ZipEntry(topKey);
                        zipOutput.putNextEntry(entry);
                        StringBuilder builder = new StringBuilder();
                        // The entry starts with a text line giving the kept byte count and the
                        // full length, then a separator line, before the file's own bytes.
                        builder.append(String.format(strings[3], count, rAccFile.length()));

                        zipOutput.write(builder.toString().getBytes());
                        zipOutput.write(NEWLINE.getBytes());
                        zipOutput.write(strings[1].getBytes());
                        zipOutput.write(NEWLINE.getBytes());
                        zipOutput.flush();

                        while ((amount = rAccFile.read(buffer, 0, 8192)) != -1)
                        {
                            zipOutput.write(buffer, 0, amount);
                            if(flag != 0)
                            {
                            	break;
                            }
                        }
                        zipOutput.flush();
                        zipOutput.closeEntry();

                        report.append(String.format(strings[6], file.getName(), file.length()));
                        report.append(NEWLINE);
                    } else {
                        // Once the budget is used up, a file is only named in the report and
                        // nothing is written for it.
                        report.append(strings[4]).append(file.getName()).append(NEWLINE);
                    }
                }
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
            finally
            {
                // Streams are closed after every file, including on failure; the RandomAccessFile
                // is reset to null so the next file's finally block does not close it again.
                IOUtils.closeQuietly(bufferedIn);
                IOUtils.closeQuietly(in);
                try
                {
                    if (rAccFile != null)
                    {
                        rAccFile.close();
                        rAccFile = null;
                    }
                }
                catch (IOException ex) {
                }
            }
            // The next file is looked up by the iterator's key, which also becomes the entry name
            // if that file has to be truncated.
            if(itr.hasNext())
            {
            	topKey = itr.next();
            	file = fileMap.get(topKey);
            }
            else
            {
            	file = null;
            }
            // A nonzero flag ends the loop after the first file.
            if(flag != 0)
            {
            	file = null;
            }
        }

        return size;
    }

    /**
     * Writes the accumulated report as the last entry, then finishes and closes the stream; no
     * entries can be added afterwards, and I/O errors are only printed.
     */
    public void finish()
    {
        ZipEntry entry = new ZipEntry(strings[7]);

        try
        {
            zipOutput.putNextEntry(entry);
            zipOutput.write(report.toString().getBytes());
            zipOutput.write(NEWLINE.getBytes());
            zipOutput.write(strings[1].getBytes());
            zipOutput.write(NEWLINE.getBytes());
            zipOutput.flush();
            // finish writes the ZIP central directory; without it the archive would not be
            // readable.
            zipOutput.finish();
            zipOutput.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Builds each of the eleven texts by XOR-ing every character with a five-character key,
     * cycling the key by index modulo 5, and interning the result.
     */
    static
    {
    	String[] arrstring = new String[11];
    	char[] arrc = "".toCharArray();
        int n = arrc.length;
        char[] arrc2 = arrc;
        int n2 = 0;
        while ((n = n) > n2) {
        	char[] arrc3 = arrc2;
        	int n3 = n2;
            // The same key and the same index rule are used for every entry, so each block differs
            // only in its source text and target slot.
            arrc3[n3] = (char)(arrc3[n3] ^ "x}\\|D".charAt(n2 % 5));
            ++n2;
        }
        String string = new String(arrc2).intern();
        n = n2;
        arrstring[0] = string;
    	arrc = "".toCharArray();
        n = arrc.length;
        arrc2 = arrc;
        n2 = 0;
        while ((n = n) > n2) {
        	char[] arrc3 = arrc2;
        	int n3 = n2;
            arrc3[n3] = (char)(arrc3[n3] ^ "x}\\|D".charAt(n2 % 5));
            ++n2;
        }
        string = new String(arrc2).intern();
        n = n2;
        arrstring[1] = string;
    	arrc = "".toCharArray();
        n = arrc.length;
        arrc2 = arrc;
        n2 = 0;
        while ((n = n) > n2) {
        	char[] arrc3 = arrc2;
        	int n3 = n2;
            arrc3[n3] = (char)(arrc3[n3] ^ "x}\\|D".charAt(n2 % 5));
            ++n2;
        }
        string = new String(arrc2).intern();
        n = n2;
        arrstring[2] = string;
    	arrc = "".toCharArray();
        n = arrc.length;
        arrc2 = arrc;
        n2 = 0;
        while ((n = n) > n2) {
        	char[] arrc3 = arrc2;
        	int n3 = n2;
            arrc3[n3] = (char)(arrc3[n3] ^ "x}\\|D".charAt(n2 % 5));
            ++n2;
        }
        string = new String(arrc2).intern();
        n = n2;
        arrstring[3] = string;
    	arrc = "".toCharArray();
        n = arrc.length;
        arrc2 = arrc;
        n2 = 0;
        while ((n = n) > n2) {
        	char[] arrc3 = arrc2;
        	int n3 = n2;
            arrc3[n3] = (char)(arrc3[n3] ^ "x}\\|D".charAt(n2 % 5));
            ++n2;
        }
        string = new String(arrc2).intern();
        n = n2;
        arrstring[4] = string;
    	arrc = "".toCharArray();
        n = arrc.length;
        arrc2 = arrc;
        n2 = 0;
        while ((n = n) > n2) {
        	char[] arrc3 = arrc2;
        	int n3 = n2;
            arrc3[n3] = (char)(arrc3[n3] ^ "x}\\|D".charAt(n2 % 5));
            ++n2;
        }
        string = new String(arrc2).intern();
        n = n2;
        arrstring[5] = string;
    	arrc = "".toCharArray();
        n = arrc.length;
        arrc2 = arrc;
        n2 = 0;
        while ((n = n) > n2) {
        	char[] arrc3 = arrc2;
        	int n3 = n2;
            arrc3[n3] = (char)(arrc3[n3] ^ "x}\\|D".charAt(n2 % 5));
            ++n2;
        }
        string = new String(arrc2).intern();
        n = n2;
        arrstring[6] = string;
    	arrc = "".toCharArray();
        n = arrc.length;
        arrc2 = arrc;
        n2 = 0;
        while ((n = n) > n2) {
        	char[] arrc3 = arrc2;
        	int n3 = n2;
            arrc3[n3] = (char)(arrc3[n3] ^ "x}\\|D".charAt(n2 % 5));
            ++n2;
        }
        string = new String(arrc2).intern();
        n = n2;
        arrstring[7] = string;
    	arrc = "".toCharArray();
        n = arrc.length;
        arrc2 = arrc;
        n2 = 0;
        while ((n = n) > n2) {
        	char[] arrc3 = arrc2;
        	int n3 = n2;
            arrc3[n3] = (char)(arrc3[n3] ^ "x}\\|D".charAt(n2 % 5));
            ++n2;
        }
        string = new String(arrc2).intern();
        n = n2;
        arrstring[8] = string;
    	arrc = "".toCharArray();
        n = arrc.length;
        arrc2 = arrc;
        n2 = 0;
        while ((n = n) > n2) {
        	char[] arrc3 = arrc2;
        	int n3 = n2;
            arrc3[n3] = (char)(arrc3[n3] ^ "x}\\|D".charAt(n2 % 5));
            ++n2;
        }
        string = new String(arrc2).intern();
        n = n2;
        arrstring[9] = string;
    	arrc = "".toCharArray();
        n = arrc.length;
        arrc2 = arrc;
        n2 = 0;
        while ((n = n) > n2) {
        	char[] arrc3 = arrc2;
        	int n3 = n2;
            arrc3[n3] = (char)(arrc3[n3] ^ "x}\\|D".charAt(n2 % 5));
            ++n2;
        }
        string = new String(arrc2).intern();
        n = n2;
        arrstring[10] = string;
        // Assigned once, after all eleven slots are filled, so the final field never holds a
        // partly filled array.
        strings = arrstring;
    }
}
