/*
 * Writes a one-record BAM or CRAM into a temporary build directory and reads it back through
 * MsCramRefManager. The cases cover a plain indexed FASTA under CRAM_Reference, a bgzip FASTA used
 * when the plain copy has no .fai, the error when no reference exists, and a BAM that leaves the
 * factory without a reference source. Each CRAM is encoded against a separate copy under written.
 * Getting the right bases back therefore shows which file the manager supplied.
 */
package bd.nexus.msbam;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMFileWriterFactory;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMSequenceDictionary;
import htsjdk.samtools.SAMSequenceRecord;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.reference.FastaSequenceIndexCreator;
import htsjdk.samtools.util.BlockCompressedOutputStream;
import htsjdk.samtools.util.GZIIndex;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MsCramRefManagerTest
{
    /**
     * Forty bases. The read takes indexes 4 to 13, which are 1-based positions 5 to 14, matching
     * alignment start 5 and CIGAR 10M.
     */
    private static final String REF_BASES = "ACGTACGTTTGGCCAAACGTAGCTAGCTAGGATCCGATCG";
    private static final String READ_BASES = REF_BASES.substring(4, 14);

    /**
     * JUnit gives each test a fresh empty directory, so a reference written in one test never
     * reaches another.
     */
    @TempDir
    Path buildDir;

    private Path writeFasta(Path dir, String bases) throws IOException
    {
        // Every FASTA is named ref_x.fa, the last path part of the header's UR tag.
        Path fastaFile = Files.createDirectories(dir).resolve("ref_x.fa");
        Files.writeString(fastaFile, ">chr1\n" + bases + "\n");
        return fastaFile;
    }

    private Path writeSamFile(String filename) throws IOException
    {
        SAMSequenceRecord refSeq = new SAMSequenceRecord("chr1", REF_BASES.length());
        // The exception test expects this tag's filename, ref_x.fa, in its message.
        refSeq.setAttribute("UR", "file:///refs/ref_x.fa");
        SAMFileHeader header = new SAMFileHeader(new SAMSequenceDictionary(List.of(refSeq)));
        SAMRecord record = new SAMRecord(header);
        record.setReadName("read1");
        record.setReferenceName("chr1");
        record.setAlignmentStart(5);
        record.setCigarString("10M");
        record.setReadString(READ_BASES);
        record.setBaseQualityString("IIIIIIIIII");
        Path samFile = buildDir.resolve(filename);
        // The encoding reference sits under written rather than CRAM_Reference, so the manager can
        // only find what each test places under CRAM_Reference.
        Path writtenFastaFile = writeFasta(buildDir.resolve("written"), REF_BASES);
        FastaSequenceIndexCreator.create(writtenFastaFile, true);
        SAMFileWriterFactory writerFactory = new SAMFileWriterFactory();
        // The extension picks the writer: the CRAM writer takes the reference to encode bases,
        // while the BAM writer needs none.
        try(SAMFileWriter writer = filename.endsWith(".cram")
                ? writerFactory.makeCRAMWriter(header, true, samFile, writtenFastaFile)
                : writerFactory.makeBAMWriter(header, true, samFile))
        {
            writer.addAlignment(record);
        }
        return samFile;
    }

    private String readBasesThroughManager(Path samFile) throws IOException
    {
        SamReaderFactory readerFactory = SamReaderFactory.makeDefault();
        MsCramRefManager.create(buildDir).addCramRefToReaderIfNeeded(readerFactory, samFile);
        try(SamReader reader = readerFactory.open(samFile))
        {
            // Only the first and only record's bases are returned, and each CRAM test compares
            // them with READ_BASES.
            return reader.iterator().next().getReadString();
        }
    }

    @Test
    void cramReadsWithPlainReference() throws IOException
    {
        Path cramFile = writeSamFile("reads.cram");
        // The plain FASTA gets its .fai here and is the only reference under CRAM_Reference.
        FastaSequenceIndexCreator.create(writeFasta(buildDir.resolve("CRAM_Reference"), REF_BASES), false);
        assertEquals(READ_BASES, readBasesThroughManager(cramFile));
    }

    @Test
    void cramReadsWithGzipReferenceWhenPlainLacksIndex() throws IOException
    {
        Path cramFile = writeSamFile("reads.cram");
        // The plain file has other bases and no .fai: reading through it would give wrong bases.
        Path cramRefDir = writeFasta(buildDir.resolve("CRAM_Reference"), "T".repeat(REF_BASES.length())).getParent();
        Path gzipFile = cramRefDir.resolve("ref_x.fa.gz");
        // BlockCompressedOutputStream writes BGZF, and the .fai and .gzi built next give htsjdk
        // random access into this compressed copy.
        try(BlockCompressedOutputStream gzipStream = new BlockCompressedOutputStream(gzipFile.toFile()))
        {
            gzipStream.write((">chr1\n" + REF_BASES + "\n").getBytes(StandardCharsets.US_ASCII));
        }
        FastaSequenceIndexCreator.create(gzipFile, false);
        GZIIndex.createIndex(gzipFile, false);
        assertEquals(READ_BASES, readBasesThroughManager(cramFile));
    }

    @Test
    void cramWithoutReferenceNamesHeaderFilenameAndFile() throws IOException
    {
        Path cramFile = writeSamFile("reads.cram");
        // No CRAM_Reference directory exists, so setup itself must throw; the message has to name
        // the header's filename in parentheses and the CRAM path.
        MsBamCompletionException exception = assertThrows(MsBamCompletionException.class,
                () -> MsCramRefManager.create(buildDir).addCramRefToReaderIfNeeded(SamReaderFactory.makeDefault(), cramFile));
        assertTrue(exception.getMessage().contains("(ref_x.fa)"));
        assertTrue(exception.getMessage().contains(cramFile.toString()));
    }

    @Test
    void bamLeavesFactoryUntouched() throws IOException
    {
        Path bamFile = writeSamFile("reads.bam");
        SamReaderFactory readerFactory = SamReaderFactory.makeDefault();
        MsCramRefManager.create(buildDir).addCramRefToReaderIfNeeded(readerFactory, bamFile);
        // A default factory has no reference source, so null shows the manager set none for a BAM.
        assertNull(readerFactory.referenceSource());
    }
}
