/*
 * Runs an rsync-style comparison between two fixed files and reports the delta. It computes block
 * checksums of the target, searches the source for matching blocks, counts the resulting copy and
 * insert commands, and then rebuilds a temporary file from the target and the deltas.
 */
package net.almevan.misc;

import java.io.File;
import java.security.MessageDigest;
import java.security.Security;
import java.util.Iterator;
import java.util.List;

import org.metastatic.rsync.Checksum32;
import org.metastatic.rsync.Configuration;
import org.metastatic.rsync.DataBlock;
import org.metastatic.rsync.Delta;
import org.metastatic.rsync.Generator;
import org.metastatic.rsync.JarsyncProvider;
import org.metastatic.rsync.Matcher;
import org.metastatic.rsync.Offsets;
import org.metastatic.rsync.Rebuilder;

public class JarsyncTest {

   
    public static void main(String[] args) throws Exception {
    	File sourceFile = new File("/home/devuser/development/almevan/tests/source/almevan-mail.pst");
        File targetFile = new File("/home/devuser/development/almevan/tests/dest/almevan-mail.pst");
    	
    	// The provider has to be registered before the MD4 lookup by the name "JARSYNC"; without
    	// it, getInstance fails with NoSuchProviderException.
    	Security.addProvider(new JarsyncProvider());

        Configuration conf = new Configuration();
        conf.strongSum = MessageDigest.getInstance( "MD4", "JARSYNC" );
        conf.strongSumLength = conf.strongSum.getDigestLength();
        // This sets the block size in bytes that each weak and strong checksum covers, for both
        // the generator and the matcher.
        conf.blockLength = 700 ;
        conf.weakSum = new Checksum32(); 
        
        Generator gen = new Generator( conf );
        List sums = gen.generateSums( targetFile );

        System.out.println( "\tGenerated " + sums.size() + " checksums." );

        Matcher mat = new Matcher( conf );
        // Deltas describe the source file in terms of blocks of the target: offsets for matched
        // blocks and data blocks for literal bytes.
        List deltas = mat.hashSearch( sums, sourceFile );

        int copies = 0;
        int inserts = 0;
        
        int notReallyCopies = 0;
        
        Iterator it = deltas.iterator();
        while( it.hasNext() ) {
            Delta d = (Delta) it.next();
                       	
            //not really a copy, but an insert for sure
            if( d instanceof DataBlock ){
            	inserts++;
            	continue;
            }

            copies++;
            Offsets of = (Offsets)d;
            // A copy whose old and new offsets are equal means that block did not move between the
            // two files.
            if (of.getNewOffset() == of.getOldOffset()){
            	notReallyCopies++;
            }
            
        }
        System.out.println( "\tDeltas: " + copies + " copy commands, " + inserts + " insert commands." );
        System.out.println( "\tDeltas: " + notReallyCopies + " copy commands with equal offests." );
        
        // The deltas are applied to the target, which serves as the basis file, and the result is
        // written to a temporary file.
        File tmpFile = Rebuilder.rebuildFile(targetFile, deltas);
        System.out.println( "\tGenarated temp file: " + tmpFile.getName() );
       
    }

}
