/*
 * Collects the counters of one replication run and records its start time when constructed. Each
 * mutator adds to a public field that the matching getter returns, except dnTxTime and upTxTime,
 * which overwrite their field. Counts of files and folders are ints, and byte sizes are longs.
 */
package net.almevan.frp.engine.replication;

import java.util.Date;

public class Statistics {
	public Date startDate;
	/**
	 * Holds the same instant as startDate in epoch milliseconds, because it is read from that
	 * Date.
	 */
	public long startTimestamp;
	public int localDeletedFiles = 0;
	public int remoteDeletedFiles = 0;
	public int skippedFiles = 0;

	public int downloadedFiles = 0;
	public int uploadedFiles = 0;
	public int downloadedFolders = 0;
	public int uploadedFolders = 0;
	/**
	 * dnSize and upSize grow through downloadBytes and uploadBytes, while dnTxSize and upTxSize
	 * grow separately through dnTxBytes and upTxBytes.
	 */
	public long dnSize = 0;
	public long upSize = 0;
	/**
	 * dsyncTransferSize sums bytes passed to dsyncTransferBytes; dsyncHandledFilesTotalSize sums
	 * whole file sizes passed to dsyncHandledFile.
	 */
	public long dsyncTransferSize = 0;
	public long dsyncHandledFilesTotalSize = 0;

	public long dnTxSize = 0;
	public long upTxSize = 0;
	public long dnTxTime = 0;
	public long upTxTime = 0;

	/**
	 * These four fields have no mutator here, so only direct writes to the public fields move them
	 * from zero.
	 */
	public int fileCount = 0;
	public int sentCount = 0;
	public long byte_count = 0;
	public long full_byte_count = 0;

	public Statistics() {
		this.startDate = new Date();
		this.startTimestamp = startDate.getTime();
	}

	public void localDelete() {
		this.localDeletedFiles++;
	}
	/**
	 * The counted overloads add a whole batch at once; a negative count lowers the total.
	 */
	public void localDelete(int count) {
		this.localDeletedFiles += count;
	}
	public void remoteDelete() {
		this.remoteDeletedFiles++;
	}
	public void remoteDelete(int count) {
		this.remoteDeletedFiles += count;
	}

	public void downloadBytes(long n) {
		this.dnSize += n;
	}
	public void uploadBytes(long n) {
		this.upSize += n;
	}

	public void dsyncTransferBytes(long n) {
		this.dsyncTransferSize += n;
	}
	public void dsyncHandledFile(long fileSize) {
		this.dsyncHandledFilesTotalSize += fileSize;
	}

	public void downloadFile() {
		this.downloadedFiles++;
	}
	public void uploadFile() {
		this.uploadedFiles++;
	}

	public void downloadFolder() {
		this.downloadedFolders++;
	}
	public void uploadFolder() {
		this.uploadedFolders++;
	}

	public void skip() {
		this.skippedFiles++;
	}

	public void dnTxBytes(long n) {
		this.dnTxSize += n;
	}

	public void upTxBytes(long n) {
		this.upTxSize += n;
	}

	/**
	 * Replaces the stored time instead of adding to it, so the last call wins; upTxTime behaves
	 * the same way.
	 */
	public void dnTxTime(long t) {
		this.dnTxTime = t;
	}

	public void upTxTime(long t) {
		this.upTxTime = t;
	}

	// getters
	public long getDnSize() {
		return dnSize;
	}
	public int getDownloadedFiles() {
		return downloadedFiles;
	}
	public int getDownloadedFolders() {
		return downloadedFolders;
	}
	public long getDsyncHandledFilesTotalSize() {
		return dsyncHandledFilesTotalSize;
	}
	public long getDsyncTransferSize() {
		return dsyncTransferSize;
	}
	public int getLocalDeletedFiles() {
		return localDeletedFiles;
	}
	public int getRemoteDeletedFiles() {
		return remoteDeletedFiles;
	}
	public int getSkippedFiles() {
		return skippedFiles;
	}
	public int getUploadedFiles() {
		return uploadedFiles;
	}
	public int getUploadedFolders() {
		return uploadedFolders;
	}
	public long getUpSize() {
		return upSize;
	}
	public long getStartTimestamp() {
		return startTimestamp;
	}
	public long getByte_count() {
		return byte_count;
	}
	public long getDnTxSize() {
		return dnTxSize;
	}
	public long getDnTxTime() {
		return dnTxTime;
	}
	public int getFileCount() {
		return fileCount;
	}
	public long getFull_byte_count() {
		return full_byte_count;
	}
	public int getSentCount() {
		return sentCount;
	}
	public Date getStartDate() {
		return startDate;
	}
	public long getUpTxSize() {
		return upTxSize;
	}
	public long getUpTxTime() {
		return upTxTime;
	}
}
