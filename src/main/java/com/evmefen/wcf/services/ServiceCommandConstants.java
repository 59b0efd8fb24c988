/*
 * Groups the keys, header names, status codes and numeric settings that the service classes share
 * into nested holder classes. ServiceCommandManager reads the Offline, Attachment and Options keys
 * while it walks the JSON body in prepareMultipartFormDataFile. Its cache-info maps are keyed by
 * Cache.POLICY and TimeToLive.KEY. ServiceCommandResponseCache relies on SizeOf,
 * TimeToLive.FOREVER and HTTPSuccessStatusCode.OK for its size estimate, expiry check and success
 * test.
 */
package com.evmefen.wcf.services;

public class ServiceCommandConstants {

    public static class Session {
        public static final String WEB_SERVER_SESSION_TOKEN = "webServerSessionToken";
    }

    /**
     * Body keys for multipart building: an Options, Content or AttachmentOptions entry that is an
     * object with an options object becomes one part, holding its value string and typed by its
     * contentType.
     */
    public static class Offline {
        public static final String Content = "content";
        public static final String Value = "value";
        public static final String Options = "options";
        public static final String Attachment = "attachment";
        public static final String AttachmentOptions = "attachmentOptions";
        public static final String ContentType = "contentType";
    }

    public static class Upload {
        public static final String Progress = "progress";
        public static final String ServiceId = "id";
        public static final String Error = "error";
        public static final String ResponseData = "responseData";
        public static final String ResponseCode = "responseCode";
    }

    /**
     * An attachment or attachments entry that holds an array adds one file part for each element
     * whose path exists on disk, and the part name falls back to File when none is given.
     */
    public static class Attachment {
        public static final String File = "file";
        public static final String AttachmentParamName = "attachment";
        public static final String AttachmentsParamName = "attachments";
        public static final String MimeType = "mimeType";
        public static final String Path = "path";
    }

    public static class Options {
        public static final String BODY = "body";
        public static final String LOCAL_PATH_PREFIX_KEY = "localPathPrefix";
    }

    /**
     * Byte estimates used by ServiceCommandResponseCache.size() to weigh entries against the RAM
     * cache limit; for example, 100 response bytes with no headers and no message count 1 + 4 +
     * 100 + 2 * 8 = 121.
     */
    public static class SizeOf {
      public static final int BOOLEAN_FIELD_SIZE   = 1;
      public static final int BYTE_FIELD_SIZE      = 1;
      public static final int CHAR_FIELD_SIZE      = 2;
      public static final int SHORT_FIELD_SIZE     = 2;
      public static final int INT_FIELD_SIZE       = 4;
      public static final int LONG_FIELD_SIZE      = 8;
      public static final int FLOAT_FIELD_SIZE     = 4;
      public static final int DOUBLE_FIELD_SIZE    = 8;
      public static final int OBJREF_SIZE          = 4;
      public static final int OBJECT_SHELL_SIZE    = 8;
    }

    public static class HTTPErrorStatusCode {
        public static final int Unauthorized = 401;
    }

    public static class HTTPSuccessStatusCode {
        /**
         * isHttpSuccess accepts only 200 with a non-null body, so 206 does not count, and files
         * loaded from the cache folder are stored with 200.
         */
        public static final int OK = 200;
        public static final int PartialContent = 206;
    }
    /**
     * Names are lower case; scanCacheFolder records each file's type and length under these keys.
     */
    public static class Header {
        public static final String UserAgent = "user-agent";
        public static final String ContentLength = "content-length";
        public static final String ContentType = "content-type";
        public static final String ContentEncoding = "content-encoding";
        public static final String ContentRange = "content-range";
        public static final String TransferEncoding = "transfer-encoding";
        public static final String Connection = "connection";
        public static final String Cookie = "cookie";
        public static final String KeepAlive = "keep-alive";
        public static final String Chunked = "chunked";
        public static final String Range = "range";
        public static final String ContentEncodingGzip = "gzip";
    }

    public static class ContentType {
        public static final String ApplicationJson = "application/json";
        public static final String ApplicationOctetStream = "application/octet-stream";
    }

  public static class HTTPRedirectStatusCode {
    public static final int MULTIPLE_CHOICES      = 300;
    public static final int MOVED_PERMANENTLY     = 301;
    public static final int FOUND                 = 302;
    public static final int SEE_OTHER             = 303;
    public static final int NOT_MODIFIED          = 304;
    public static final int USE_PROXY             = 305;
    public static final int TEMPORARY_REDIRECT    = 307;
    public static final int PERMANENT_REDIRECT    = 308;
  }

    public static class TimeToLive {
        public static final String KEY = "timeToLive";

        /**
         * Values are seconds, matching the seconds-based timestamp of cached responses; ONE_DAY is
         * 86400, so an entry stamped at t is stale once now passes t + 86400, and noCacheInfo
         * stores EXPIRED.
         */
        public static final Double EXPIRED = 0.0d;
        public static final Double ONE_DAY = 60 * 60 * 24d;
        public static final Double ONE_WEEK = 7 * ONE_DAY;
        public static final Double ONE_MONTH = 30 * ONE_DAY;
        /**
         * isExpired skips the time check for this value, so such entries never go stale.
         */
        public static final Double FOREVER = -1d;
    }

    /**
     * When caching is off, executeRawCache swaps in a map holding NO_CACHE and an EXPIRED time to
     * live.
     */
    public static class Cache {
        public static final String POLICY = "policy";
        public static final String NO_CACHE = "NoCache";
        public static final String CACHE_FIRST = "CacheFirst";
        public static final String ONLINE_FIRST = "OnlineFirst";
        public static final String WEB_RESOURCES_EMBEDDED_FILENAME = "web_resources_embedded";
        public static final int VERSION = 1;

        public static final String QUERY_IN_CACHE_KEY = "queryInCacheKey";
    }

    public static class Network {
        public static final int NETWORK_UNAVAILABLE_STATUS = -1;
        public static final String NETWORK_UNAVAILABLE_MESSAGE = "Network Unavailable";
    }
}
