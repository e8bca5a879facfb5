/*
 * Ensures an htsjdk reader factory can decode CRAM input by attaching a reference source taken
 * from a `CRAM_Reference` directory under a build directory. The file is first opened separately
 * just to learn its type; for CRAM, the reference name from CramRefUtil is expanded into a plain
 * candidate and a gzip candidate, each listing its content and index files. A candidate counts as
 * available only if all its files exist, and the first available one becomes the ReferenceSource.
 * Failures are reported as MsBamCompletionException with the file path in the message.
 */
package bd.nexus.msbam;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;
import htsjdk.samtools.cram.ref.CRAMReferenceSource;
import htsjdk.samtools.cram.ref.ReferenceSource;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Lombok generates the constructor taking cramRefDir; create is the path that derives it from a
 * build directory.
 */
@AllArgsConstructor
class MsCramRefManager
{
    private static final Path CRAM_REF_DIR = Paths.get("CRAM_Reference");
    private static final String CRAM_REF_INDEX_SUFFIX = ".fai";
    private static final String CRAM_REF_GZIP_SUFFIX = ".gz";
    private static final String CRAM_REF_GZIP_INDEX_SUFFIX = ".gzi";
    /**
     * Length of `.gz`, used to strip that suffix when deriving the plain file name.
     */
    private static final int CRAM_REF_GZIP_SUFFIX_LEN = CRAM_REF_GZIP_SUFFIX.length();

    /**
     * Silent validation lets this probe read the type and header without failing on record
     * problems that the caller's own reader may handle differently.
     */
    private static final ValidationStringency VALIDATION_STRINGENCY = ValidationStringency.SILENT;


    /**
     * Every content and index file name is resolved against this directory.
     */
    private final Path cramRefDir;


    static MsCramRefManager create(Path buildDir)
    {
        Path cramRefDir = buildDir.resolve(CRAM_REF_DIR);
        return new MsCramRefManager(cramRefDir);
    }


    /**
     * Only the reference source of the caller's factory is changed, and only for CRAM. The caller
     * should therefore call this before opening samFile with that factory.
     */
    void addCramRefToReaderIfNeeded(SamReaderFactory readerFactory, Path samFile)
    {
        Optional<CRAMReferenceSource> cramRefSourceOpt = procureCramRefSourceIfNeeded(samFile);
        cramRefSourceOpt.ifPresent(readerFactory::referenceSource);
    }

    private Optional<CRAMReferenceSource> procureCramRefSourceIfNeeded(Path samFile)
    {
        // A separate default factory is used for the probe, so the caller's factory is not touched
        // until a reference source is known.
        SamReaderFactory readerFactory = SamReaderFactory.makeDefault().validationStringency(VALIDATION_STRINGENCY);
        try(SamReader reader = readerFactory.open(samFile))
        {
            SamReader.Type fileType = reader.type();
            if(fileType == SamReader.Type.CRAM_TYPE)
            {
                SAMFileHeader samHeader = reader.getFileHeader();
                return Optional.of(procureCramRefSource(samFile, samHeader));
            }
            else
            {
                return Optional.empty();
            }
        }
        catch(IOException e)
        {
            // Read or close failures while probing are rethrown with the file path and the cause's
            // message.
            String msg = "Unable to read header of BAM/CRAM file:\n" + samFile + "\nbecause: " + e.getMessage();
            throw new MsBamCompletionException(msg);
        }
    }

    private CRAMReferenceSource procureCramRefSource(Path samFile, SAMFileHeader header)
    {
        // Assemble paths to plain/gzip reference file and their indexes...
        String filenameFromHeader = CramRefUtil.cramRefFilenameFromHeader(header);
        // Always two candidates, plain first, so a plain reference wins when both are complete.
        List<CramRefFile> potentialRefFiles = assemblePotentialRefFiles(filenameFromHeader);
        List<CramRefFile> availableRefFiles = selectAvailableRefFiles(potentialRefFiles, samFile);

        // Select, validate and return reference file...
        if(availableRefFiles.isEmpty())
        {
            String msg = "Missing CRAM reference sequences (" + filenameFromHeader + ")\n"
                       + "that are needed to read CRAM file:\n" + samFile;
            throw new MsBamCompletionException(msg);
        }
        // Only the content file is handed to ReferenceSource; the index files were required solely
        // for the availability check.
        String contentFilename = availableRefFiles.get(0).getContentFilename();
        Path contentRefFile = safelyResolveCramRefPath(contentFilename, samFile);
        return new ReferenceSource(contentRefFile);
    }

    /**
     * A header-derived name can contain characters the file system rejects; resolve then throws
     * InvalidPathException, which is reported with the CRAM path instead.
     */
    private Path safelyResolveCramRefPath(String filename, Path samFile)
    {
        try
        {
            return cramRefDir.resolve(filename);
        }
        catch(InvalidPathException e)
        {
            String msg = "Characters not allowed in CRAM reference sequences filename (" + filename + ")\n"
                       + " for filename in CRAM file:\n" + samFile;
            throw new MsBamCompletionException(msg);
        }
    }

    /**
     * Accepts a name with or without `.gz`. For example, `hg38.fa.gz` and `hg38.fa` both produce a
     * plain candidate `hg38.fa` and a gzip candidate `hg38.fa.gz`.
     */
    private List<CramRefFile> assemblePotentialRefFiles(String filenameFromHeader)
    {
        String plainFilename;
        String gzipFilename;
        if(filenameFromHeader.endsWith(CRAM_REF_GZIP_SUFFIX))
        {
            int plainEnd = filenameFromHeader.length() - CRAM_REF_GZIP_SUFFIX_LEN;
            plainFilename = filenameFromHeader.substring(0, plainEnd);
            gzipFilename = filenameFromHeader;
        }
        else
        {
            plainFilename = filenameFromHeader;
            gzipFilename = filenameFromHeader + CRAM_REF_GZIP_SUFFIX;
        }
        // Each candidate gets its own index list from the helpers below.
        return Arrays.asList(assemblePlainRefFile(plainFilename), assembleGzipRefFile(gzipFilename));
    }

    private CramRefFile assemblePlainRefFile(String contentFilename)
    {
        // A plain FASTA needs only its `.fai` index, e.g. `hg38.fa.fai`.
        List<String> indexFilenames = Collections.singletonList(contentFilename + CRAM_REF_INDEX_SUFFIX);
        return new CramRefFile(contentFilename, indexFilenames);
    }

    private CramRefFile assembleGzipRefFile(String contentFilename)
    {
        // A gzip reference needs both a `.fai` and a `.gzi` index next to it, e.g.
        // `hg38.fa.gz.fai` and `hg38.fa.gz.gzi`.
        List<String> indexFilenames = Arrays.asList(
                contentFilename + CRAM_REF_INDEX_SUFFIX,
                contentFilename + CRAM_REF_GZIP_INDEX_SUFFIX
        );
        return new CramRefFile(contentFilename, indexFilenames);
    }

    /**
     * Keeps the input order, so index 0 of the result is the preferred candidate; an empty result
     * means neither candidate is complete.
     */
    private List<CramRefFile> selectAvailableRefFiles(List<CramRefFile> potentialRefFiles, Path samFile)
    {
        ArrayList<CramRefFile> availableRefFiles = new ArrayList<>(potentialRefFiles.size());
        for(CramRefFile potentialRefFile : potentialRefFiles)
        {
            boolean areAllFilesAvailable = true;
            for(String filename : potentialRefFile.getAllFilenames())
            {
                Path fullPath = safelyResolveCramRefPath(filename, samFile);
                // One missing file disqualifies the whole candidate, and the remaining names are
                // not checked.
                if(!Files.exists(fullPath))
                {
                    areAllFilesAvailable = false;
                    break;
                }
            }
            if(areAllFilesAvailable)
            {
                availableRefFiles.add(potentialRefFile);
            }
        }
        return availableRefFiles;
    }


    /**
     * Groups a reference content file with the index files that must sit beside it.
     */
    private static class CramRefFile
    {
        @Getter
        private final String contentFilename;

        @Getter
        private final List<String> allFilenames;


        CramRefFile(String contentFilename, List<String> indexFilenames)
        {
            this.contentFilename = contentFilename;
            // The content name is stored first, then the index names, so the availability check
            // covers every file a candidate depends on.
            allFilenames = new ArrayList<>(1+indexFilenames.size());
            allFilenames.add(contentFilename);
            allFilenames.addAll(indexFilenames);
        }
    }
}
