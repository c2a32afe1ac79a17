/*
 * Answers whether the user may run actions such as export to PDF, zip, mail, download, print,
 * edit, delete or public links on a selection of files or paths. Each check combines the account's
 * user rights, the export shell mapping, per-file access rights and the server version. Dispatch
 * on the kind of path uses a visitor whose default answers true for all four path kinds, and each
 * check overrides only the kinds it restricts. The mapping and user rights are read once in the
 * constructor, while the server version is read and parsed again on every call that needs it.
 */
package com.vellevio.workplace.core.utils;

import com.vellevio.account.ccs.CCSAccount;
import com.vellevio.account.ccs.configuration.UserRights;
import com.vellevio.android.utilslibrary.generic.GenericUtils;
import com.vellevio.workplace.core.browsing.FileInfo;
import com.vellevio.workplace.core.browsing.path.Path;
import com.vellevio.workplace.core.browsing.path.PathOperation;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class RightsHelper {

    private final CCSAccount account;
    private final String exportShellType = "export";
    private final String pdfExtension = "pdf";
    private final String zipExtension = "zip";
    private final String unzipExtension = "unzip";

    /**
     * Maps a lowercased last name segment, or "*" for every path, to the list of operation
     * keywords ("pdf", "zip", "unzip") allowed for it.
     */
    private final Map<String, List<String>> exportMapping;
    /**
     * Package-private so the anonymous visitors below and callers in the package can read the same
     * rights object.
     */
    final UserRights userRights;


    public RightsHelper(CCSAccount account) {
        // Rejects a null account before any configuration lookup is made on it.
        GenericUtils.checkNotNull(account);
        this.account = account;
        // Only the map reference is stored, so every later check reads whatever this map holds.
        exportMapping =account.getConfiguration().getShellObjectByType(exportShellType).getMapping();
        userRights = account.getConfiguration().getUserRights();
    }




    /**
     * Grants when either the "*" entry or the entry for this name lists the keyword. For example,
     * with {"*":["zip"], "report":["pdf"]} and a last segment "Report", the lookup key becomes
     * "report": "pdf" and "zip" match, but "unzip" does not. The keyword itself is compared as
     * given, without lowercasing.
     */
    final boolean matchesMapping(Path path, String extension){
        String lastSegment = GenericUtils.getLastSegment(path.getName()).toLowerCase(Locale.getDefault());
        List<String> allExtensions = exportMapping.get("*");
        List<String>byNameExtension = exportMapping.get(lastSegment);
        return (allExtensions != null && allExtensions.contains(extension))
              || (byNameExtension != null && byNameExtension.contains(extension));
    }




    /**
     *
     * @param fileList are files to be deleted
     * @return true if deleting remote files is allowed and all files are deletable on the server.
     *
     */
    final boolean canDeleteAll(List<FileInfo> fileList){
         // Starts true, so an empty list leaves the answer to the user right alone.
         boolean result = true;
          for(FileInfo f : fileList){
              // &= does not short-circuit, so every file's access rights are read even after one
              // has refused.
              result &= f.getAccessRights().canDelete();
          }
         return userRights.isDeleteRemoteFilesAllowed() && result;
    }



    /**
     * Tests isFolder, whereas the PDF and print checks test isBrowsable instead.
     */
    private boolean containsFolder(List<FileInfo> fileList) {
        for(FileInfo f : fileList){
            if(f.isFolder()){
                return true;
            }
        }
        return false;
    }



    public boolean canExportPdf(List<FileInfo> fileList) {
        boolean canExport=false;

        if(fileList.size()>1){ //here we only allow one element per request.
            return false;
        }
        // A single browsable entry, such as a folder, is refused before the mapping is consulted.
        if(fileList.get(0).isBrowsable()){ //folder are not supported
            return false;
        }
        canExport=hasRightForExtension(fileList.get(0).getPath(), pdfExtension);
        return canExport;
    }




    public boolean canUnzip(List<FileInfo> fileList) {
        if(fileList.size() > 1){ //here we only allow one element per request.
            return false;
        }
        return hasRightForExtension(fileList.get(0).getPath(),unzipExtension);
    }

    public boolean canZip(List<FileInfo> fileList) {
        // Compares against the literal "zip" case-sensitively, so "ZIP" is not caught here. With
        // two or more files this branch never applies.
        if(fileList.size() == 1 && "zip".equals(fileList.get(0).getExtension())){
            //it makes no sense to zip a file if it is already zipped
            return false;
        }
        // Only the first file's path decides, even when several files are zipped together.
        return hasRightForExtension(fileList.get(0).getPath(),zipExtension);
    }

    /**
     * Local and secure paths never get shell operations, and both remote kinds defer to
     * matchesMapping with the given keyword.
     */
    private boolean hasRightForExtension(Path path, final String extension){
        return path.execute(new CanDoPathOperation() {

            /**
             * We don't have any shell objects for local or secure files.
             */
            @Override
            public Boolean visitLocal(Path.Local local) {
                return false;
            }

            @Override
            public Boolean visitSecure(Path.Secure secure) {
                return false;
            }

            /**
             * If remote file path is set, check the mapping.
             */
            @Override
            public Boolean visitRemote(Path.Remote remote) {
                return matchesMapping(remote, extension);
            }

            @Override
            public Boolean visitProjectRemote(Path.ProjectRemote remote) {
                return matchesMapping(remote, extension);
            }
        });
    }

    /**
     * Default visitor that allows every path kind. Checks subclass it and override only the kinds
     * they restrict, so any kind left out answers true.
     */
    class CanDoPathOperation implements PathOperation<Boolean> {

        @Override
        public Boolean visitLocal(Path.Local local) {
            return true;
        }

        @Override
        public Boolean visitSecure(Path.Secure secure){
            return true;
        }

       @Override
       public Boolean visitRemote(Path.Remote remote) {
           return true;
       }

       @Override
       public Boolean visitProjectRemote(Path.ProjectRemote remote) {
           return true;
       }


   }

    public boolean canSendFilesByMail(List<FileInfo> files) {
         // Multiple files or any folder end the check before the path is visited.
         if(files.size() > 1 || containsFolder(files)){
             return false;
         }else{
                 // Only remote and project paths can be mailed, and both depend on the mail right
                 // alone.
                 return files.get(0).getPath().execute(new CanDoPathOperation(){

               @Override
                public Boolean visitLocal(Path.Local local) {
                   return false;
               }

                @Override
                public Boolean visitSecure(Path.Secure secure){
                    return false;
                }

                @Override
                public Boolean visitRemote(Path.Remote remote) {
                    return canSendByMail();
                }

                @Override
                public Boolean visitProjectRemote(Path.ProjectRemote project) {
                    return canSendByMail();
                }
            });
         }
    }


    /**
     * Local files are allowed without any right, secure files never, and remote kinds follow the
     * download right.
     */
    public boolean canDownload(List<FileInfo> files) {
        if(files.size() > 1 || containsFolder(files)){
            return false;
        }else{
            return files.get(0).getPath().execute(new CanDoPathOperation(){

                @Override
                public Boolean visitLocal(Path.Local local) {
                    return true;
               }

                @Override
                public Boolean visitSecure(Path.Secure secure){
                    return false;
                }

                @Override
                public Boolean visitRemote(Path.Remote remote) {
                    return userRights.isDownloadAllowed();
                }

                @Override
                public Boolean visitProjectRemote(Path.ProjectRemote project) {
                    return userRights.isDownloadAllowed();
                }
            });
        }
    }

    public boolean canUseRemoteDirectory() {
        // Passes false into the rights lookup unchanged.
        return userRights.isRemoteDirectoryEnabled(false);
    }

    public boolean canEdit(List<FileInfo> files) {
       if(files.size() > 1){ //editor accepts only one file.
           return false;
       }
       CanDoPathOperation can = new CanDoPathOperation();
        // The plain default visitor returns true for every path kind, so the write access right
        // alone settles the answer.
        return files.get(0).getPath().execute(can) && files.get(0).getAccessRights().canWrite();
    }

    public boolean canDownloadPaths(List<Path> paths) {
           // Only the first path is visited. Local and secure paths keep the default true.
           return paths.get(0).execute(new CanDoPathOperation(){
               @Override
               public Boolean visitRemote(Path.Remote remote) {
                   return userRights.isDownloadAllowed();
               }

               @Override
               public Boolean visitProjectRemote(Path.ProjectRemote project) {
                   return userRights.isDownloadAllowed();
               }
            });
    }

    public boolean canUploadPaths(List<Path> paths) {
        // Only local paths are restricted, by the upload right. Every other kind answers true.
        return paths.get(0).execute(new CanDoPathOperation(){
               @Override
                public Boolean visitLocal(Path.Local local) {
                   return userRights.isUploadAllowed();
               }
        });
    }

    public boolean canUseOps() {
        // The version string is parsed as a double, so "8.2" gives 8.2 and is refused. A
        // non-numeric string throws NumberFormatException.
        if(Double.parseDouble(account.getConfiguration().getServerInformation().getVersion()) < 8.3){
              return false;
        }
        return userRights.isOpsEnabled(false);
    }

    public boolean canPrint(List<FileInfo> files) {
        // Single non-browsable file with an accepted extension is required before the path is
        // visited.
        if (files.size() > 1) return false;
        if (files.get(0).isBrowsable()) return false;
        if(!hasAcceptedExtension(files.get(0))) return false;
        return files.get(0).getPath().execute(new CanDoPathOperation(){
            @Override
            public Boolean visitLocal(Path.Local local) {
                // Printing a local file also needs the upload right. Secure paths fall back to the
                // default true.
                return userRights.isPrintingAllowed() && userRights.isUploadAllowed();
            }

            @Override
            public Boolean visitRemote(Path.Remote remote) {
                return userRights.isPrintingAllowed();
            }

            @Override
            public Boolean visitProjectRemote(Path.ProjectRemote project) {
                return userRights.isPrintingAllowed();
            }
        });

    }

    /**
     * Wraps one path so canDownloadPath can reuse the list-based check.
     */
    private List<Path> toPathList(Path path){
        List<Path>list = new ArrayList<Path>();
        list.add(path);
        return list;
    }



    public boolean canUnzipArchiveEntry(Path entryPath) {
        // A null archive source short-circuits to false before hasRightForExtension is called.
        return entryPath.getArchiveSourcePath() != null &&
                hasRightForExtension(entryPath.getArchiveSourcePath(), unzipExtension);
    }


    /**
     * The path argument is ignored, and only the preview right decides.
     */
    public boolean canPreview(Path path) {
        return this.userRights.isPreviewAllowed();
    }


    public boolean canUseOpsWithExternals() {
        // Three tiers: below 8.3 false; from 8.3 up to below 8.5 the public-link right decides, so
        // "8.4" uses it; from 8.5 on the externals right decides.
        double version = Double.parseDouble(account.getConfiguration().getServerInformation().getVersion());
        if(version < 8.3){
            return false;
        }
        if(version < 8.5){
            return userRights.isGeneratePublicLinkEnabled(false);
        }
        return userRights.isOpsWithExternalsEnabled(false);
    }

 public boolean canGeneratePublicLink() {
        // "8.4" is refused here, while "8.5" falls through to the right.
        if(Double.parseDouble(account.getConfiguration().getServerInformation().getVersion()) < 8.5){
            return false;
        }
     return userRights.isGeneratePublicLinkEnabled(false);
 }

    public boolean canSendByMail() {
        return this.userRights.isSendByMailAllowed();
    }

    public boolean canDeleteRemoteFiles(List<FileInfo> files) {
        // Local and secure paths fall back to the default visitor and answer true, and only the
        // remote kinds consult canDeleteAll.
        return files.get(0).getPath().execute(new CanDoPathOperation(){
                @Override
                public Boolean visitRemote(Path.Remote remote) {
                    return canDeleteAll(files);
                }

                @Override
                public Boolean visitProjectRemote(Path.ProjectRemote project) {
                    return canDeleteAll(files);
                }
            });
    }

    public double getServerVersion() {
       // Parsed on every call with no caching, so each call re-reads the configuration.
       return Double.parseDouble(account.getConfiguration().getServerInformation().getVersion());

    }

    public boolean hasAcceptedExtension(FileInfo fileInfo) {
        String ext = fileInfo.getExtension();
        // A file without an extension is never accepted. Otherwise the match against the server's
        // list is exact and case-sensitive.
        if(ext != null){
            return account.getConfiguration().getSystemConfiguration().getServerAcceptedFileExtensionsAsList().contains(ext);
        }
        return false;
    }

    public boolean canDownloadPath(Path path) {
       List<Path> pathList = toPathList(path);
        return canDownloadPaths(pathList);
    }

    public boolean canGeneratePublicLinks(List<FileInfo> files) {
        if(files.size() > 1 || containsFolder(files)){
           return false;
       }else{
           // Only plain remote paths may get a public link. Project, secure and local paths are
           // all refused.
           return files.get(0).getPath().execute(new CanDoPathOperation(){
               @Override
               public Boolean visitRemote(Path.Remote remote) {
                   return canGeneratePublicLink();
               }

               @Override
               public Boolean visitSecure(Path.Secure file) {
                 return false;
               }
               @Override
               public Boolean visitLocal(Path.Local file) {
                   return false;
               }

               @Override
               public Boolean visitProjectRemote(Path.ProjectRemote project) {
                   return false;
               }
           });
       }
    }

    public boolean isAlwaysAllowed() {
        // Constant true, for actions that need no right.
        return true;
    }

    public boolean isServerVersion9OrLater(){
        final double NINE = 9;
        // Parsed as a double and compared to 9, so "9.0" passes and "8.9" does not.
        return Double.parseDouble(account.getConfiguration().getServerInformation().getVersion()) >= NINE;
    }

}
