/*
 * Collects the constants the request layer uses to talk to the server: path fragments, short
 * parameter keys, HTTP header names, method names, content types, charset names, timeouts and flag
 * values. As interface fields they are implicitly public static final, so an implementing class
 * such as ConnectionErrorHandler can use them unqualified. Several names share one value, and
 * either name of such a pair yields the same text.
 */
package com.vellevio.android.httplibrary.request;

public interface ServerParams
{
	/**
	 * Names ending in Path are path fragments with no leading slash; createLinkPath ends in a
	 * slash, so text appended to it forms a further segment.
	 */
	String addUserPath = "ops/adduser";
	/**
	 * Names ending in Header hold HTTP header field names.
	 */
	String contentRangeHeader = "Content-Range";
	String locationHeader = "location";
	/**
	 * Names ending in Key are short parameter names.
	 */
	String fovrKey = "fovr";
	String removeUserPath = "ops/removeuser";
	String filetimeHeader = "X-Filetime";
	String conflictKey = "conflict";
	String cancelKey = "cancel";
	String deleteProjPath = "ops/deleteproj";
	String connectionHeader = "Connection";
	String fprevKey = "fprev";
	String sendToKey = "sendto";
	String moveProjPath = "ops/moveproj";
	String closeKey = "close";
	String fldrKey = "fldr";
	String everyoneKey = "everyone";
	String getStatePath = "ops/getstate";
	String ifNoneMatchHeader = "If-None-Match";
	String fqppnoKey = "fqppno";
	String htmlKey = "html";
	String createLinkPath = "ops/createlink/";
	String etagHeader = "Etag";
	String xresKey = "xres";
	String usertextKey = "usertext";
	String removeMyselfPath = "ops/removemyself";
	String rangeHeader = "Range";
	String yresKey = "yres";
	String validUntilKey = "validuntil";
	String resendInvPath = "ops/resendinv";
	String tidHeader = "X-TID";
	String flagsKey = "flags";
	String subjectKey = "subject";
	String moveProjBackPath = "ops/moveprojback";
	String fragSizeHeader = "X-FragSize";
	String tokenTypeKey = "tokentype";
	String bodyKey = "body";
	String authorizationHeader = "Authorization";
	String metadataHeader = "X-Metadata";
	String runAsKey = "runas";
	String projKey = "proj";
	/**
	 * Keeps the trailing space that separates the Basic scheme from the encoded credentials in an
	 * Authorization header value.
	 */
	String basicPrefix = "Basic ";
	String txtSchemaKey = "txtschema";
	String runAsXKey = "runasx";
	String projSrcKey = "projsrc";
	String tokenHeader = "X-Token";
	String oneString = "1";
	String logonNameKey = "logonname";
	String resolveKey = "resolve";
	String tokenValidUntilHeader = "X-TokenValidUntil";
	String twoString = "2";
	String logonServerKey = "logonserver";
	String cmdKey = "cmd";
	String tokenTypeHeader = "X-TokenType";
	/**
	 * Has the same value as fldrKey; tidKeyAlt, exportKeyAlt, shellKeyAlt, userTokenPathAlt,
	 * projParamKey, fileParamKey, idParamKey, modeParamKey, fcpDstParamKey and deleteActionKey
	 * likewise repeat an earlier constant.
	 */
	String fldrKeyAlt = "fldr";
	String tpmKey = "tpm";
	String paramsKey = "params";
	String vendorName = "examplevendor";
	String fileKey = "file";
	String tidKey = "tid";
	String shareKey = "share";
	String emailHeader = "X-Email";
	String fstatKey = "fstat";
	/**
	 * The state, kind, option, level and result constants are small ints; resultMinusOne is the
	 * only negative one among them.
	 */
	int stateZero = 0;
	String deleteKey = "delete";
	/**
	 * ConnectionErrorHandler reads this header, X-Notify, X-LockReason and X-JobID by the same
	 * names, written as literals.
	 */
	String cbStatusHeader = "X-CBStatus";
	String formatKey = "frmt";
	int stateOne = 1;
	String copyKey = "copy";
	String notifyHeader = "X-Notify";
	String propKey = "prop";
	int stateTwo = 2;
	String moveKey = "move";
	String jobIdHeader = "X-JobID";
	String projParamKey = "proj";
	int stateThree = 3;
	String createKey = "create";
	String jobStatusHeader = "X-JobStatus";
	String saveKey = "save";
	int kindZero = 0;
	String addCommentKey = "addcmmnt";
	/**
	 * The notify flags are the powers of two 1, 2, 4 and 8, so they can be combined bitwise;
	 * ConnectionErrorHandler lets an X-Notify value of exactly 8 through without throwing.
	 */
	long notifyFlag1 = 1L;
	String drvKey = "drv";
	int kindOne = 1;
	String modifyCommentKey = "modcmmnt";
	long notifyFlag2 = 2L;
	String drvxKey = "drvx";
	int kindEight = 8;
	String commentChangedKey = "cmmntchngd";
	long notifyFlag4 = 4L;
	String streamKey = "stream";
	int kindNine = 9;
	String zipKey = "zip";
	long notifyFlag8 = 8L;
	String bookmarkKey = "bookmark";
	int optionOne = 1;
	String fmvSrcKey = "fmvsrc";
	String lockReasonHeader = "X-LockReason";
	String deleteActionKey = "delete";
	int optionTwo = 2;
	String fmvDstKey = "fmvdst";
	/**
	 * The bitFlag constants are the decimal text of the powers of two from 1 to 4096.
	 */
	String bitFlag1 = "1";
	String enumCommentKey = "enumcmmnt";
	int levelOne = 1;
	String fcpSrcKey = "fcpsrc";
	String delCommentIdKey = "delcmmntid";
	int levelTwo = 2;
	String fcpDstKey = "fcpdst";
	/**
	 * guiOnePrefix, guiThreePrefix, guiElevenPrefix and both hello prefixes end in a slash;
	 * guiTwoPrefix does not.
	 */
	String guiOnePrefix = "gui_1/";
	String bitFlag2 = "2";
	String fldrDestKey = "fldrdest";
	int levelThree = 3;
	String fcrKey = "fcr";
	String guiTwoPrefix = "gui_2";
	String bitFlag4 = "4";
	String fdnKey = "fdn";
	int resultOne = 1;
	String commentKey = "cmmnt";
	String guiThreePrefix = "gui_3/";
	String bitFlag8 = "8";
	String fcpDstParamKey = "fcpdst";
	int resultTwo = 2;
	String commentIdsKey = "commentids";
	String guiElevenPrefix = "gui_11/";
	String bitFlag16 = "16";
	String fdelKey = "fdel";
	int resultZero = 0;
	String modifiedStatus = "modified";
	String regPrefix = "reg";
	String bitFlag32 = "32";
	String vrsKey = "vrs";
	int resultMinusOne = -1;
	String notModifiedStatus = "notmodified";
	String helloOnePrefix = "hello_1/";
	String bitFlag64 = "64";
	String userKey = "user";
	int resultFour = 4;
	String addedStatus = "added";
	String helloTwoPrefix = "hello_2/";
	String bitFlag128 = "128";
	String passwordKey = "password";
	String zeroFlag = "0";
	String deletedStatus = "deleted";
	String getDriversPath = "gui_3//getdrivers/";
	String bitFlag256 = "256";
	String depthKey = "depth";
	String oneFlag = "1";
	String waitForFileStatus = "waitforfile";
	String cgiSendPrefix = "cgi-bin/send/";
	String bitFlag512 = "512";
	String xzipKey = "xzip";
	String modeKey = "mode";
	String xResHeader = "X-xRes";
	/**
	 * These are standard Java charset names, usable with Charset.forName and String.getBytes.
	 */
	String isoCharsetName = "iso-8859-1";
	String bitFlag1024 = "1024";
	String sinceKey = "since";
	String fullKey = "full";
	String yResHeader = "X-yRes";
	String printSuffix = ".print";
	String bitFlag2048 = "2048";
	String zeroValue = "0";
	String idKey = "id";
	String xResMaxHeader = "X-xResMax";
	String propertiesSuffix = ".properties";
	String bitFlag4096 = "4096";
	String oneValue = "1";
	String modeParamKey = "mode";
	String yResMaxHeader = "X-yResMax";
	String userTokenPath = "user/token";
	String passwordHeader = "X-Password";
	String twoValue = "2";
	String printKey = "print";
	String pagesCountHeader = "X-PagesCount";
	String userRegisterPath = "user/register";
	String resultHeader = "X-Result";
	String mailType = "MAIL";
	String shellKey = "shell";
	String userTokenPathAlt = "user/token";
	String passwordRequestPath = "user/password/request";
	String contentDispositionHeader = "Content-Disposition";
	String shellKeyAlt = "shell";
	String deviceKey = "device";
	String ccsKey = "ccs";
	String accountInfoPath = "account/requestinfo";
	String emptyQuotesString = "''";
	String exportKey = "export";
	String tidKeyAlt = "tid";
	/**
	 * The name marks this as milliseconds, so 1000 is one second, readTimeoutMs 30000 is thirty
	 * seconds and longTimeoutMs 60000 is one minute.
	 */
	int pollIntervalMs = 1000;
	String changePasswordPath = "changepassword";
	String clientInfoHeader = "X-CBClientInfo";
	String destKey = "dest";
	/**
	 * HTTP method names are case-sensitive, so these stay in upper case.
	 */
	String getMethod = "GET";
	String sharePrefix = "share/";
	String deviceIdHeader = "X-DeviceID";
	String rightsKey = "rights";
	String postMethod = "POST";
	String transactionPath = "gui_3/transaction/";
	String userAgentHeader = "User-Agent";
	String exportKeyAlt = "export";
	String deleteMethod = "DELETE";
	String statusPath = "gui_3/status/";
	String contentTypeHeader = "Content-Type";
	String pdfType = "pdf";
	String findIdHeader = "X-FindId";
	int longTimeoutMs = 60000;
	/**
	 * Ends with boundary=, so a boundary string must be appended before this is used as a
	 * Content-Type value.
	 */
	String multipartContentType = "multipart/form-data; boundary=";
	String unzipKey = "unzip";
	String findStatusHeader = "X-FindStatus";
	int readTimeoutMs = 30000;
	String contentEncodingHeader = "Content-Encoding";
	String checkKey = "check";
	String findTimeHeader = "X-FindTime";
	String listProjPath = "ops/listproj";
	String utf8CharsetName = "utf-8";
	String teamKey = "team";
	String findKey = "find";
	String createProjPath = "ops/createproj";
	String acceptHeader = "Accept";
	String fileParamKey = "file";
	String findIdKey = "findid";
	String getProjPath = "ops/getproj";
	String jsonType = "application/json";
	String fldrParamKey = "fldr";
	String startKey = "start";
	String renameProjPath = "ops/renameproj";
	String contentLengthHeader = "Content-Length";
	String idParamKey = "id";
	String timeoutKey = "timeout";
}
