/*
 * Wraps an AWS S3 client bound to one bucket so callers can list, read, download, upload, move and
 * delete objects by slash-separated paths. Use follows a fixed order: newBucket() opens setup, the
 * setters fill in bucket, region and keys, and connect() builds the client and confirms the bucket
 * exists. Only then do the file operations run, each guarded by throwIfNotConnected(). Folder
 * paths are normalized to end in a slash and file paths to have no leading or trailing slash
 * before any call. close() shuts the client down and clears both flags, so newBucket() must be
 * called again before reuse.
 */
package tenx.common.plumblets;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.CopyObjectRequest;
import com.amazonaws.services.s3.model.DeleteObjectRequest;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ListObjectsV2Request;
import com.amazonaws.services.s3.model.ListObjectsV2Result;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import tenx.common.utils.Snippets;
import tenx.common.utils.logs.Tracer;

/* A pipe from S3 bucket.
 * Think of a S3 bucket like a folder-structure on a windows drive and
 * this class provides functions to cut / copy / download a file from one or another folder.
 */
public class S3DataPipe {

	/**
	 * Logger tagged with the app name and this class; failing operations write here before
	 * rethrowing.
	 */
	private Tracer _t;
	private final String _appName;
	private AmazonS3 _s3client;
	private String _region;
	private String _accessKey;
	private String _secretKey;
	private String _bucketName;
	/**
	 * True from newBucket() until close(); setters and connect() refuse to run while it is false,
	 * so a fresh instance must call newBucket() first.
	 */
	private boolean _newBucket = false;
	/**
	 * Set only after the client is built and the bucket is found; every listing and file method
	 * checks it first.
	 */
	private boolean _connected = false;
	
	public S3DataPipe(String appName) {
		Snippets.ThrowIfNullOrEmptyString(appName, "appName cannot be null or empty!!");
		_appName = appName;
		_t = new Tracer(_appName, "S3DataPipe");
	}

	/**
	 * Starts setup for a bucket by dropping the client and credentials and marking setup open.
	 * _region is not cleared, so a region set earlier carries over unless setRegion is called
	 * again.
	 */
	public S3DataPipe newBucket() {
		_s3client = null;
		_bucketName = null;
		_accessKey = null;
		_secretKey = null;
		_newBucket = true;
		_connected = false;
		return this;
	}

	public void throwIfNotConnected() {
		if (!_connected) {
			throw new IllegalStateException("Please call connect() successfully before calling this method!");
		}
	}
	
	private void throwIfNotNewBucket() {
		if (!_newBucket) {
			throw new IllegalStateException("Please call newBucket() to start over!");
		}
	}
	
	public S3DataPipe setBucketName(String bucketName) {
		throwIfNotNewBucket();
		_bucketName = bucketName;
		return this;
	}

	public S3DataPipe setRegion(String region) {
		throwIfNotNewBucket();
		_region = region;
		return this;
	}

	public S3DataPipe setAccessKey(String accessKey) {
		throwIfNotNewBucket();
		_accessKey = accessKey;
		return this;
	}

	public S3DataPipe setSecretKey(String secretKey) {
		throwIfNotNewBucket();
		_secretKey = secretKey;
		return this;
	}

	/**
	 * Asks S3 whether the bucket exists. A service error whose error code is "404" counts as
	 * absent, and any other error propagates to connect().
	 */
	private boolean doesBucketExist() throws Exception {
		try {
			return _s3client.doesBucketExist(_bucketName);
		} catch (AmazonServiceException e) {
			if ("404".equals(e.getErrorCode())) {
				return false;
			}
			// some other error ...
			throw e;
		}
	}
	
	/**
	 * All four settings must be non-empty before any network call is made. On any failure,
	 * including a missing bucket, the error is logged, _connected is forced false and the
	 * exception is rethrown, so after a failed connect the file operations stay unusable.
	 */
	public S3DataPipe connect() throws Exception {
		throwIfNotNewBucket();
		Snippets.ThrowIfNullOrEmptyString(_bucketName, "bucketName cannot be null or empty!");
		Snippets.ThrowIfNullOrEmptyString(_accessKey, "accessKey cannot be null or empty!");
		Snippets.ThrowIfNullOrEmptyString(_secretKey, "secretKey cannot be null or empty!");
		Snippets.ThrowIfNullOrEmptyString(_region, "region cannot be null or empty!");

		String my_name = "connect";
		try {
			BasicAWSCredentials awsCreds = new BasicAWSCredentials(_accessKey, _secretKey);
			_s3client = AmazonS3ClientBuilder.standard().withRegion(_region)
					.withCredentials(new AWSStaticCredentialsProvider(awsCreds)).build();
			if(!doesBucketExist()) {
				throw new IllegalArgumentException("Given bucket '" + _bucketName + "' doesn't exist!");
			}
			_connected = true;
		} catch (Exception e) {
			_t.error(my_name, e);
			_connected = false;
			throw e;
		}
	    _t.info(my_name, "Created a new AWS S3 service connection!");
	    return this;
	}

	/**
	 * Turns any folder path into the prefix form that S3 listings use: trimmed, no leading slash,
	 * one trailing slash. For example " /reports/2020" becomes "reports/2020/", while "" and "/"
	 * both become "/", which the listing methods treat as the bucket root.
	 */
	private String normalizeSubFolderPath(String subFolderPath) {
		Snippets.ThrowIfNull(subFolderPath, "'path' cannot be null!");
		subFolderPath = subFolderPath.trim();
		subFolderPath = StringUtils.removeStart(subFolderPath, "/");
		if(!subFolderPath.endsWith("/")) {
			subFolderPath = subFolderPath + "/";
		}
		return subFolderPath;
	}
	
	/**
	 * A file key must name an object, not a folder. After trimming and dropping one leading slash,
	 * "/data/a.csv" becomes "data/a.csv", while "/" (now empty) and "data/" are rejected.
	 */
	private String normalizeFilePath(String filePath) {
		Snippets.ThrowIfNull(filePath, "'filePath' cannot be null!");
		filePath = filePath.trim();
		filePath = StringUtils.removeStart(filePath, "/");
		if(filePath.isEmpty() || filePath.endsWith("/")) {
			throw new IllegalArgumentException("'filePath' cannot be null, empty, starting or ending with '/'!");
		}
		return filePath;
	}
	
	/**
	 * Returns the immediate subfolders under rootPath as full prefixes ending in "/", e.g.
	 * "reports/2020/" under "reports/"; the "/" delimiter stops S3 from descending further.
	 */
	public List<String> listSubFolders(String rootPath) throws Exception {
		String my_name = "listSubFolders";
		throwIfNotConnected();
		rootPath = normalizeSubFolderPath(rootPath);
		List<String> folders = new ArrayList<>();
		try {
			ListObjectsV2Request req = new ListObjectsV2Request().withBucketName(_bucketName).withDelimiter("/");
			// For the root no prefix is set, so the listing starts at the top of the bucket.
			if (!rootPath.equals("/")) {
				req.withPrefix(rootPath);
			}
			ListObjectsV2Result objectListing;
		    // S3 returns listings in pages. The continuation token from each page is fed into the
		    // next request until a result is no longer truncated, so every page is collected.
		    do {
		        objectListing = _s3client.listObjectsV2(req);
		        folders.addAll(objectListing.getCommonPrefixes());
		        req.setContinuationToken(objectListing.getNextContinuationToken());
		    } while (objectListing.isTruncated());
		} catch (Exception e) {
			_t.error(my_name, e);
			throw e;
		}
		return folders;
	}	
	
	/**
	 * Returns the full keys of objects directly under rootPath, not those in deeper folders, using
	 * the same paged listing as listSubFolders.
	 */
	public List<String> listFiles(String rootPath) throws Exception {
		String my_name = "listFiles";
		throwIfNotConnected();
		rootPath = normalizeSubFolderPath(rootPath);
		List<String> files = new ArrayList<>();
		try {
			ListObjectsV2Request req = new ListObjectsV2Request().withBucketName(_bucketName).withDelimiter("/");
			if (!rootPath.equals("/")) {
				req.withPrefix(rootPath);
			}
			ListObjectsV2Result objectListing;
		    do {
		        objectListing = _s3client.listObjectsV2(req);
		        for (S3ObjectSummary summary : objectListing.getObjectSummaries())
					if(!summary.getKey().endsWith("/")) {
						files.add(summary.getKey());
					}
		        req.setContinuationToken(objectListing.getNextContinuationToken());
		    } while (objectListing.isTruncated());
		} catch (Exception e) {
			_t.error(my_name, e);
			throw e;
		}
		return files;
	}	
	
	/**
	 * Opens a stream over the object's content. The caller owns the stream and must close it,
	 * since it holds the HTTP connection open until then.
	 */
	public InputStream readFile(String fileFullPath) throws Exception {
		throwIfNotConnected();
		Snippets.ThrowIfNull(fileFullPath, "'fileFullPath' cannot be null!");
		fileFullPath = normalizeFilePath(fileFullPath);
		String my_name = "readFile";
		try {
			S3Object object = _s3client.getObject(new GetObjectRequest(_bucketName, fileFullPath));
			InputStream objectData = object.getObjectContent();
			return objectData;
		} catch (Exception e) {
			_t.error(my_name, e);
			throw e;
		}
	}

	/**
	 * Writes the object at srcFullPath into destFile. Only service rejections are caught and
	 * logged in detail; they are rethrown as a plain Exception holding just the message, so status
	 * and error code appear only in the log.
	 */
	public void downloadFile(String srcFullPath, File destFile) throws Exception {
		throwIfNotConnected();
		Snippets.ThrowIfNull(destFile, "'destFile' cannot be null!");
		srcFullPath = normalizeFilePath(srcFullPath);
		String my_name = "downloadFile";
		try {
			_s3client.getObject(new GetObjectRequest(_bucketName, srcFullPath), destFile);
		} catch (AmazonServiceException e) {
            _t.error(my_name, "Caught an AmazonServiceException, which means your request made it "
                    + "to Amazon S3, but was rejected with an error response"
                    + " for some reason.");
            _t.error(my_name, "Error Message:    " + e.getMessage());
            _t.error(my_name, "HTTP Status Code: " + e.getStatusCode());
            _t.error(my_name, "AWS Error Code:   " + e.getErrorCode());
            _t.error(my_name, "Error Type:       " + e.getErrorType());
            _t.error(my_name, "Request ID:       " + e.getRequestId());
            throw new Exception(e.getMessage());
        }
	}

	/**
	 * Stores srcFile's content under destFullPath in the connected bucket, replacing any object
	 * already at that key.
	 */
	public void uploadFile(File srcFile, String destFullPath) throws Exception {
		throwIfNotConnected();
		String my_name = "uploadFile";
		Snippets.ThrowIfNull(srcFile, "'srcFile' cannot be null!");
		destFullPath = normalizeFilePath(destFullPath);
		try {
			_s3client.putObject(new PutObjectRequest(_bucketName, destFullPath, srcFile));
		} catch (AmazonServiceException e) {
            _t.error(my_name, "Caught an AmazonServiceException, which means your request made it "
                    + "to Amazon S3, but was rejected with an error response"
                    + " for some reason.");
            _t.error(my_name, "Error Message:    " + e.getMessage());
            _t.error(my_name, "HTTP Status Code: " + e.getStatusCode());
            _t.error(my_name, "AWS Error Code:   " + e.getErrorCode());
            _t.error(my_name, "Error Type:       " + e.getErrorType());
            _t.error(my_name, "Request ID:       " + e.getRequestId());
            throw new Exception(e.getMessage());
        }
	}
	
	/**
	 * Moves by copying to destBucketName/destFullPath and then deleting the source from the
	 * connected bucket. Because of this order, if the copy fails the delete never runs, and if
	 * only the delete fails the object exists in both places. The destination bucket is used as
	 * given and is not checked for existence.
	 */
	public void moveFile(String srcFullPath, String destBucketName, String destFullPath) throws Exception {
		throwIfNotConnected();
		Snippets.ThrowIfNullOrEmptyString(destBucketName, "'destBucketName' cannot be null or empty!");
		srcFullPath = normalizeFilePath(srcFullPath);
		destFullPath = normalizeFilePath(destFullPath);
		String my_name = "moveFile";
		try {
		    CopyObjectRequest copyObjRequest = new CopyObjectRequest(_bucketName, srcFullPath, destBucketName, destFullPath);
		    _s3client.copyObject(copyObjRequest);
		    _s3client.deleteObject(new DeleteObjectRequest(_bucketName, srcFullPath));
		} catch (AmazonServiceException e) {
            _t.error(my_name, "Caught an AmazonServiceException, which means your request made it "
                    + "to Amazon S3, but was rejected with an error response"
                    + " for some reason.");
            _t.error(my_name, "Error Message:    " + e.getMessage());
            _t.error(my_name, "HTTP Status Code: " + e.getStatusCode());
            _t.error(my_name, "AWS Error Code:   " + e.getErrorCode());
            _t.error(my_name, "Error Type:       " + e.getErrorType());
            _t.error(my_name, "Request ID:       " + e.getRequestId());
            throw new Exception(e.getMessage());
        }
	}
	
	/**
	 * Removes one object by key. The key is normalized the same way as for reads, so folder paths
	 * are rejected before reaching S3.
	 */
	public void deleteFile(String srcFullPath) throws Exception {
		throwIfNotConnected();
		srcFullPath = normalizeFilePath(srcFullPath);
		String my_name = "deleteFile";
		try {
		    _s3client.deleteObject(new DeleteObjectRequest(_bucketName, srcFullPath));
		} catch (AmazonServiceException e) {
            _t.error(my_name, "Caught an AmazonServiceException, which means your request made it "
                    + "to Amazon S3, but was rejected with an error response"
                    + " for some reason.");
            _t.error(my_name, "Error Message:    " + e.getMessage());
            _t.error(my_name, "HTTP Status Code: " + e.getStatusCode());
            _t.error(my_name, "AWS Error Code:   " + e.getErrorCode());
            _t.error(my_name, "Error Type:       " + e.getErrorType());
            _t.error(my_name, "Request ID:       " + e.getRequestId());
            throw new Exception(e.getMessage());
        }
	}
	
	/**
	 * Can be called repeatedly, because the client is shut down only if present. Clearing
	 * _newBucket as well means setters and connect() throw until newBucket() restarts setup.
	 */
	public void close() {
		if (_s3client != null) {
			_s3client.shutdown();
			_s3client = null;
		}
		_newBucket = false;
		_connected = false;
	}
}
