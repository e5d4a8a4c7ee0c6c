/*
 * Lists a project team's attachments for one attachment panel. The team id is first resolved to
 * internal record ids by a direct database query. Attachment rows matching those ids, the given
 * form ids and the panel key are then turned into maps carrying name, size, an encrypted download
 * url, an optional preview url, type, creator and times. Rows whose panel key is blank get the
 * requested key and are saved back in one batch.
 */
package kd.hrmp.hbos.business.service.projectteam;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.fileservice.utils.FileUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.session.EncreptSessionUtils;
import kd.bos.url.UrlService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hrmp.hbos.common.constants.HBOSAdminOrgConstants;

public class ProjTeamUploadServiceHelper {
    /**
     * Returns an empty list when the team has no internal ids. Otherwise rows come ordered by
     * FNUMBER ascending.
     */
    public static List<Map<String, Object>> getAttachments(String[] formIds, String attachKey, long projTeamId) {
        List<Map<String, Object>> data = new ArrayList(10);
        List<String> attachmentIdList = getAttachmentInnerIdList(projTeamId);
        if (attachmentIdList != null && !attachmentIdList.isEmpty()) {
            // A row must match one of the form ids, one of the internal ids and the panel key.
            QFilter[] filters = new QFilter[]{new QFilter("FBillType", "in", formIds), new QFilter("FInterID", "in", attachmentIdList), new QFilter("fattachmentpanel", "=", attachKey)};
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("bos_attachment");
            String selectProperties = "FInterID,FAttachmentName,FModifyTime,FATTACHMENTSIZE,FNUMBER,FFileId,FBILLTYPE,FEXTNAME,fdescription,fattachmentpanel,fcreatetime,FCREATEMEN";
            DynamicObject[] dynColl = serviceHelper.query(selectProperties, filters, "FNUMBER ASC");
            if (dynColl != null && dynColl.length > 0) {
                List<DynamicObject> upd = new ArrayList(dynColl.length);

                for (DynamicObject obj : dynColl) {
                    Map<String, Object> map = new HashMap(32);
                    String name = (String)obj.get("FAttachmentName");
                    String url = null;

                    try {
                        // A "?v=1" suffix is removed before the file id is URL-encoded as UTF-8.
                        // On an encoding error the url stays null.
                        url = URLEncoder.encode(removeUrlVersion(String.valueOf(obj.get("FFileId"))), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                    }

                    String attUrl = UrlService.getAttachmentFullUrl(url);
                    // The full attachment url is passed through session encryption before it is
                    // returned to the client.
                    attUrl = getEncreptURL(attUrl);
                    map.put("lastModified", obj.get("FModifyTime"));
                    map.put("name", name);
                    // The size column is stored as a string and parsed to a long here; a
                    // non-numeric value throws NumberFormatException.
                    map.put("size", Long.parseLong((String)obj.get("FATTACHMENTSIZE")));
                    map.put("uid", obj.get("FNUMBER"));
                    map.put("url", attUrl);
                    map.put("attPkId", obj.getPkValue());
                    map.put("entityNum", obj.get("FBILLTYPE"));
                    map.put("billPkId", obj.get("FInterID"));
                    String type = (String)obj.get("FEXTNAME");
                    // A preview url is added only when the extension is known to the file service
                    // and the preview system property is set.
                    if (ablePreView(type)) {
                        map.put("previewurl", attUrl.replace("download.do", "preview.do"));
                    }

                    map.put("type", obj.get("FEXTNAME"));
                    map.put("description", obj.get("fdescription"));
                    map.put("status", "success");
                    Object attachmentKey = obj.get("fattachmentpanel");
                    // Attachments without a panel key are assigned the requested key and collected
                    // for one save after the loop.
                    if (StringUtils.isBlank(attachmentKey)) {
                        obj.set("fattachmentpanel", attachKey);
                        upd.add(obj);
                    }

                    map.put("fattachmentpanel", attachKey);
                    Timestamp createdate = (Timestamp)obj.get("fcreatetime");
                    if (createdate != null) {
                        map.put("createdate", createdate.getTime());
                    }

                    DynamicObject creator = (DynamicObject)obj.get("FCREATEMEN");
                    if (creator != null) {
                        // The creator is shown by the value of its entity type's name property.
                        map.put("creator", creator.get(((BasedataEntityType)creator.getDataEntityType()).getNameProperty()));
                    }

                    data.add(map);
                }

                if (!upd.isEmpty()) {
                    serviceHelper.save(upd.toArray(new DynamicObject[0]));
                }
            }
            return data;
        } else {
            return data;
        }
    }
    private static boolean ablePreView(String type) {
        // Boolean.getBoolean reads a JVM system property, so an unset property means previews are
        // off.
        boolean enablePreView = Boolean.getBoolean("fileserver.attachment.preview");
        return FileUtil.isExtExist(type) && enablePreView;
    }

    private static String getEncreptURL(String url) {
        return EncreptSessionUtils.encryptSession(url);
    }

    private static String removeUrlVersion(String versionUrl) {
        return versionUrl.replace("?v=1", "");
    }
    private static List<String> getAttachmentInnerIdList(long projTeamId) {
        List<String> idList = new ArrayList(10);
        // The result set is closed by try-with-resources. Ids are returned as strings to match the
        // FInterID filter.
        try (DataSet rs = HRDBUtil.queryDataSet("hr_haos_getprojectteamid", HBOSAdminOrgConstants.DB_ROUTE_HAOS, "select fid from t_haos_projectteam where fprojteamid = " + projTeamId, null)) {
            Iterator iterator = rs.iterator();
            while (iterator != null && iterator.hasNext()) {
                Row data = (Row)iterator.next();
                idList.add(String.valueOf(data.getLong("fid")));
            }
        }

        return idList;
    }
}
