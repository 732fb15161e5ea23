/*
 * Loads portal outlook-tree data: role and department assignments for a user, the user's
 * organisation record, and resource listings built from the achieve-resource and runtime-resource
 * tables. The HQL constants go through the entity-typed IBaseDao fields via list or get. The
 * native SQL constants go through basedao4, which maps each row to ClassifyInfoResource. The
 * listing methods choose between an approval-filtered and an unfiltered query on each call, so
 * nothing is cached between calls. The order of values in each parameter array must follow the
 * order of the ? placeholders in the chosen query.
 */
package com.valdarex.tempo.portal.dao.impl;

import com.valdarex.tempo.base.util.BusinessAudit;
import com.valdarex.tempo.datasource.model.achieveclassify.model.ClassifyInfo;
import com.valdarex.tempo.designer.bicommon.runtime.model.RuntimeResource;
import com.valdarex.tempo.jpa.dao.IBaseDao;
import com.valdarex.tempo.organization.model.OrgUser;
import com.valdarex.tempo.organization.model.TempoAssign;
import com.valdarex.tempo.portal.dao.IOutLookTree;
import com.valdarex.tempo.portal.model.ClassifyInfoResource;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Registered as a Spring repository and used through IOutLookTree; it keeps no mutable state, only
 * injected DAOs and constant queries.
 */
@Repository
public class OutLookTreeDao implements IOutLookTree {

	/**
	 * HQL with two placeholders: the first is compared to OrgUserRole.userId and the second to
	 * OrgUser.code. A TempoAssign matches if its objId is one of that user's roles or is the
	 * department of the user with that code.
	 */
	private static final String GET_URL_BY_USERID =
			"from TempoAssign where objId in (select roleId from OrgUserRole " +
					"where userId = ?)" +
					"or objId in (select deptId from OrgUser where code = ?)";

	// 订阅记录的code可能对应资源的code，也可能对应资源的id
	private static final String LIST_RESOURCE_BY_SUBSCRIBE =
			"from RuntimeResource r where exists (select 1 from " +
			"SubscribeModel s where s.userId = ? and (s.code = r.code or s.code = r.id)" +
			" and (s.isCollect = 1 or s.isSubscribe = 1))";

	/**
	 * Native SQL with two placeholders, both the subscribing user id. The first UNION branch
	 * returns scene and report rows whose parent name comes from PF_TEMPO_RUNTIME_RESOURCE. The
	 * second returns visual rows whose parent name comes from PF_TEMPO_PROJECT. In the inner
	 * select a runtime resource with a null or empty CODE is joined by its ID instead, so a
	 * resource with id 42 and empty code matches achieve rows whose CODE is '42'. The LEFT JOINs
	 * keep a row when its author or parent is missing; authorname or parentname is then null.
	 */
	private static final String QUERY_RESOURCE_BY_SUBSCRIBE =
			"SELECT T.ID AS id, T.FOLDERID AS folderid, " +
					" R.NAME AS name, T.TYPE AS type, T.PARENT_ID AS parentid, UI.USER_NAME AS authorcode, " +
					"T.CODE AS code, T.CREATETIME AS createtime,R.has_resourceTree AS hasResourceTree,T.COVER AS cover, " +
					" U.NAME AS authorname, P.NAME AS parentname, T.SORT AS sort, " +
					" R.TARGETIDS AS targetIds " +
					" FROM (PF_TEMPO_ACHIEVE_RESOURCE T " +
					" INNER JOIN (SELECT " +
					" CASE " +
					" WHEN RR.CODE IS NULL OR RR.CODE='' THEN " +
					" RR.ID  " +
					" ELSE " +
					" RR.CODE END AS CODE, RR.NAME,RR.has_resourceTree , RR.AUTHOR, RR.TARGETIDS " +
					" from PF_TEMPO_RUNTIME_RESOURCE RR WHERE RR.DEVICE = 'desktop' OR RR.DEVICE IS NULL OR RR.DEVICE ='') R ON " +
					"T.CODE = R.CODE LEFT JOIN PF_USER_INFO UI ON R.AUTHOR = UI.ID LEFT JOIN PF_ORG_USER U ON UI.USER_ID = U" +
					".ID LEFT JOIN PF_TEMPO_RUNTIME_RESOURCE P ON T.PARENT_ID = P.ID " +
					") " +
					"WHERE EXISTS(SELECT 1 FROM PF_TEMPO_SUBSCRIBE S " +
					"WHERE S.USERID = ? AND (S.CODE = T.ID OR S.CODE = T.CODE) AND (S.ISSUBSCRIBE = 1 OR S.ISCOLLECT = 1)" +
					") AND (T.TYPE = 'scene' OR T.TYPE = 'report') " +
					"UNION " +
					" SELECT T.ID AS id, T.FOLDERID AS folderid, " +
					" R.NAME AS name, T.TYPE AS type, T.PARENT_ID AS parentid, UI.USER_NAME AS authorcode, " +
					"T.CODE AS code, T.CREATETIME AS createtime,R.has_resourceTree AS hasResourceTree,T.COVER AS cover, " +
					" U.NAME AS authorname, P.NAME AS parentname, T.SORT AS sort, " +
					" R.TARGETIDS AS targetIds " +
					" FROM (PF_TEMPO_ACHIEVE_RESOURCE T " +
					" INNER JOIN (SELECT " +
					" CASE " +
					" WHEN RR.CODE IS NULL OR RR.CODE='' THEN " +
					" RR.ID  " +
					" ELSE " +
					" RR.CODE END AS CODE, RR.NAME,RR.has_resourceTree , RR.AUTHOR, RR.TARGETIDS " +
					" from PF_TEMPO_RUNTIME_RESOURCE RR WHERE RR.DEVICE = 'desktop' OR RR.DEVICE IS NULL OR RR.DEVICE ='') R ON " +
					"T.CODE = R.CODE LEFT JOIN PF_USER_INFO UI ON R.AUTHOR = UI.ID LEFT JOIN PF_ORG_USER U ON UI.USER_ID = U" +
					".ID LEFT JOIN PF_TEMPO_PROJECT P ON T.PARENT_ID = P.ID " +
					") " +
					"WHERE EXISTS(SELECT 1 FROM PF_TEMPO_SUBSCRIBE S " +
					"WHERE S.USERID = ? AND (S.CODE = T.ID OR S.CODE = T.CODE) " +
					" AND (S.ISSUBSCRIBE = 1 OR S.ISCOLLECT = 1)" +
					") AND T.TYPE = 'visual'";
	
	//通过资源的供应组织id获取资源模型
	  private static final String QUERY_RESOURCE_BY_SUBSCRIBE_ROOTORGID = 
			  "SELECT T.ID AS id, T.FOLDERID AS folderid, " +
					" R.NAME AS name, T.TYPE AS type, T.PARENT_ID AS parentid, UI.USER_NAME AS authorcode, " +
					"T.CODE AS code, T.CREATETIME AS createtime,R.has_resourceTree AS hasResourceTree,T.COVER AS cover, " +
					" U.NAME AS authorname, P.NAME AS parentname, T.SORT AS sort, " +
					" R.TARGETIDS AS targetIds " +
					" FROM (PF_TEMPO_ACHIEVE_RESOURCE T " +
					" INNER JOIN (SELECT " +
					" CASE " +
					" WHEN RR.CODE IS NULL OR RR.CODE='' THEN " +
					" RR.ID  " +
					" ELSE " +
					" RR.CODE END AS CODE, RR.NAME,RR.has_resourceTree , RR.AUTHOR, RR.TARGETIDS " +
					" from PF_TEMPO_RUNTIME_RESOURCE RR WHERE (RR.DEVICE = 'desktop' OR RR.DEVICE IS NULL OR RR.DEVICE ='') " +
					" AND (RR.ROOTORGID=? OR RR.ROOTORGID IS NULL)) R ON " +
					"T.CODE = R.CODE LEFT JOIN PF_USER_INFO UI ON R.AUTHOR = UI.ID LEFT JOIN PF_ORG_USER U ON UI.USER_ID = U" +
					".ID LEFT JOIN PF_TEMPO_RUNTIME_RESOURCE P ON T.PARENT_ID = P.ID " +
					") " +
					"WHERE EXISTS(SELECT 1 FROM PF_TEMPO_SUBSCRIBE S " +
					"WHERE S.USERID = ? AND (S.CODE = T.ID OR S.CODE = T.CODE) AND (S.ISSUBSCRIBE = 1 OR S.ISCOLLECT = 1)" +
					") AND (T.TYPE = 'scene' OR T.TYPE = 'report') " +
					"UNION " +
					" SELECT T.ID AS id, T.FOLDERID AS folderid, " +
					" R.NAME AS name, T.TYPE AS type, T.PARENT_ID AS parentid, UI.USER_NAME AS authorcode, " +
					"T.CODE AS code, T.CREATETIME AS createtime,R.has_resourceTree AS hasResourceTree,T.COVER AS cover, " +
					" U.NAME AS authorname, P.NAME AS parentname, T.SORT AS sort, " +
					" R.TARGETIDS AS targetIds " +
					" FROM (PF_TEMPO_ACHIEVE_RESOURCE T " +
					" INNER JOIN (SELECT " +
					" CASE " +
					" WHEN RR.CODE IS NULL OR RR.CODE='' THEN " +
					" RR.ID  " +
					" ELSE " +
					" RR.CODE END AS CODE, RR.NAME,RR.has_resourceTree , RR.AUTHOR, RR.TARGETIDS " +
					" from PF_TEMPO_RUNTIME_RESOURCE RR WHERE (RR.DEVICE = 'desktop' OR RR.DEVICE IS NULL OR RR.DEVICE ='') " +
					" AND (RR.ROOTORGID=? OR RR.ROOTORGID IS NULL)) R ON " +
					"T.CODE = R.CODE LEFT JOIN PF_USER_INFO UI ON R.AUTHOR = UI.ID LEFT JOIN PF_ORG_USER U ON UI.USER_ID = U" +
					".ID LEFT JOIN PF_TEMPO_PROJECT P ON T.PARENT_ID = P.ID " +
					") " +
					"WHERE EXISTS(SELECT 1 FROM PF_TEMPO_SUBSCRIBE S " +
					"WHERE S.USERID = ? AND (S.CODE = T.ID OR S.CODE = T.CODE) " +
					" AND (S.ISSUBSCRIBE = 1 OR S.ISCOLLECT = 1)" +
					") AND T.TYPE = 'visual'";

	/**
	 * The argument is compared to User.userName, not to an id, and that user's userId selects the
	 * OrgUser. The subquery is compared with "=", so a user name matching more than one User makes
	 * the query fail, and a name matching none returns no OrgUser.
	 */
	private static final String GET_ORG_USER =
			"from OrgUser where id = (select userId from com.valdarex.tempo" +
					".user.model.User where userName = ?)";


	/**
	 * Native SQL with no placeholders that lists every desktop or device-less resource without any
	 * user or organisation filter. It uses the same two UNION branches and column aliases as the
	 * subscription query: scene and report rows take their parent from runtime resources, and
	 * visual rows take it from projects. UNION also drops rows that are identical in every
	 * selected column.
	 */
	private static final String QUERYALLINFO =
			"SELECT T.ID AS id, T.FOLDERID AS folderid, " +
					" R.NAME AS name, T.TYPE AS type, T.PARENT_ID AS parentid, UI.USER_NAME AS authorcode, " +
					"T.CODE AS code, T.CREATETIME AS createtime,R.has_resourceTree AS hasResourceTree,T.COVER AS cover, " +
					" U.NAME AS authorname, P.NAME AS parentname, T.SORT AS sort, " +
					" R.TARGETIDS AS targetIds " +
					" FROM (PF_TEMPO_ACHIEVE_RESOURCE T " +
					" INNER JOIN (SELECT " +
					" CASE " +
					" WHEN RR.CODE IS NULL OR RR.CODE='' THEN " +
					" RR.ID  " +
					" ELSE " +
					" RR.CODE END AS CODE, RR.NAME,RR.has_resourceTree , RR.AUTHOR, RR.TARGETIDS " +
					" from PF_TEMPO_RUNTIME_RESOURCE RR WHERE RR.DEVICE = 'desktop' OR RR.DEVICE IS NULL OR RR.DEVICE ='') R ON " +
					"T.CODE = R.CODE LEFT JOIN PF_USER_INFO UI ON R.AUTHOR = UI.ID LEFT JOIN PF_ORG_USER U ON UI.USER_ID = U" +
					".ID " +
					" LEFT JOIN PF_TEMPO_RUNTIME_RESOURCE P ON T.PARENT_ID = P.ID " +
					") " +
					"WHERE T.TYPE = 'scene' OR T.TYPE = 'report' " +
					" UNION " +
					" SELECT T.ID AS id, T.FOLDERID AS folderid, " +
					" R.NAME AS name, T.TYPE AS type, T.PARENT_ID AS parentid, UI.USER_NAME AS authorcode, " +
					"T.CODE AS code, T.CREATETIME AS createtime,R.has_resourceTree AS hasResourceTree,T.COVER AS cover, " +
					" U.NAME AS authorname, P.NAME AS parentname, T.SORT AS sort, " +
					" R.TARGETIDS AS targetIds " +
					" FROM (PF_TEMPO_ACHIEVE_RESOURCE T " +
					" INNER JOIN (SELECT " +
					" CASE " +
					" WHEN RR.CODE IS NULL OR RR.CODE='' THEN " +
					" RR.ID  " +
					" ELSE " +
					" RR.CODE END AS CODE, RR.NAME,RR.has_resourceTree , RR.AUTHOR, RR.TARGETIDS " +
					" from PF_TEMPO_RUNTIME_RESOURCE RR WHERE RR.DEVICE = 'desktop' OR RR.DEVICE IS NULL OR RR.DEVICE ='') R ON " +
					"T.CODE = R.CODE LEFT JOIN PF_USER_INFO UI ON R.AUTHOR = UI.ID LEFT JOIN PF_ORG_USER U ON UI.USER_ID = U" +
					".ID LEFT JOIN PF_TEMPO_PROJECT P ON T.PARENT_ID = P.ID " +
					") " +
					"WHERE T.TYPE = 'visual' ";

	/**
	 * 开启审批时，获取APPROVESTATUS = 2的元数据
	 */
	private static final String QUERYALLINFO_APPROVE =
			"SELECT T.ID AS id, T.FOLDERID AS folderid, " +
					" R.NAME AS name, T.TYPE AS type, T.PARENT_ID AS parentid, UI.USER_NAME AS authorcode, " +
					"T.CODE AS code, T.CREATETIME AS createtime,R.has_resourceTree AS hasResourceTree,T.COVER AS cover, " +
					" U.NAME AS authorname, P.NAME AS parentname, T.SORT AS sort, " +
					" R.TARGETIDS AS targetIds " +
					" FROM (PF_TEMPO_ACHIEVE_RESOURCE T " +
					" INNER JOIN (SELECT " +
					" CASE " +
					" WHEN RR.CODE IS NULL OR RR.CODE='' THEN " +
					" RR.ID  " +
					" ELSE " +
					" RR.CODE END AS CODE, RR.NAME,RR.has_resourceTree , RR.AUTHOR, RR.TARGETIDS " +
					" from PF_TEMPO_RUNTIME_RESOURCE RR WHERE (RR.DEVICE = 'desktop' OR RR.DEVICE IS NULL OR RR.DEVICE ='') " +
					"AND RR.APPROVESTATUS = '2') R ON " +
					"T.CODE = R.CODE LEFT JOIN PF_USER_INFO UI ON R.AUTHOR = UI.ID LEFT JOIN PF_ORG_USER U ON UI.USER_ID = U" +
					".ID " +
					" LEFT JOIN PF_TEMPO_RUNTIME_RESOURCE P ON T.PARENT_ID = P.ID " +
					") " +
					"WHERE T.TYPE = 'scene' OR T.TYPE = 'report' " +
					" UNION " +
					" SELECT T.ID AS id, T.FOLDERID AS folderid, " +
					" R.NAME AS name, T.TYPE AS type, T.PARENT_ID AS parentid, UI.USER_NAME AS authorcode, " +
					"T.CODE AS code, T.CREATETIME AS createtime,R.has_resourceTree AS hasResourceTree,T.COVER AS cover, " +
					" U.NAME AS authorname, P.NAME AS parentname, T.SORT AS sort, " +
					" R.TARGETIDS AS targetIds " +
					" FROM (PF_TEMPO_ACHIEVE_RESOURCE T " +
					" INNER JOIN (SELECT " +
					" CASE " +
					" WHEN RR.CODE IS NULL OR RR.CODE='' THEN " +
					" RR.ID  " +
					" ELSE " +
					" RR.CODE END AS CODE, RR.NAME,RR.has_resourceTree , RR.AUTHOR, RR.TARGETIDS " +
					" from PF_TEMPO_RUNTIME_RESOURCE RR WHERE (RR.DEVICE = 'desktop' OR RR.DEVICE IS NULL OR RR.DEVICE ='') " +
					"AND RR.APPROVESTATUS = '2') R ON " +
					"T.CODE = R.CODE LEFT JOIN PF_USER_INFO UI ON R.AUTHOR = UI.ID LEFT JOIN PF_ORG_USER U ON UI.USER_ID = U" +
					".ID LEFT JOIN PF_TEMPO_PROJECT P ON T.PARENT_ID = P.ID " +
					") " +
					"WHERE T.TYPE = 'visual' ";

	/**
	 * Two placeholders, both the root organisation id. A runtime resource is kept if its rootorgid
	 * equals the id or is null, so resources with no organisation appear for every organisation.
	 * Unlike the unfiltered query, the first branch also returns the type 'freedom'. The parent
	 * name is selected as concat(P.NAME, '').
	 */
	private static final String QUERYALLINFO_BY_ORGID =
			"SELECT T.ID AS id, T.FOLDERID AS folderid, " +
					" R.NAME AS name, T.TYPE AS type, T.PARENT_ID AS parentid, UI.USER_NAME AS authorcode, " +
					"T.CODE AS code, T.CREATETIME AS createtime,R.has_resourceTree AS hasResourceTree,T.COVER AS cover, " +
					" U.NAME AS authorname, concat(P.NAME, '') AS parentname, T.SORT AS sort, " +
					" R.TARGETIDS AS targetIds " +
					" FROM (PF_TEMPO_ACHIEVE_RESOURCE T " +
					" INNER JOIN (SELECT " +
					" CASE " +
					" WHEN RR.CODE IS NULL OR RR.CODE='' THEN " +
					" RR.ID  " +
					" ELSE " +
					" RR.CODE END AS CODE, RR.NAME,RR.has_resourceTree, RR.AUTHOR, RR.TARGETIDS " +
					" from PF_TEMPO_RUNTIME_RESOURCE RR WHERE (RR.DEVICE = 'desktop' OR RR.DEVICE IS NULL OR RR" +
					".DEVICE " +
					"='') " +
					" AND ( rr.rootorgid=? or rr.rootorgid is null)) R ON " +
					"T.CODE = R.CODE LEFT JOIN PF_USER_INFO UI ON R.AUTHOR = UI.ID LEFT JOIN PF_ORG_USER U ON UI.USER_ID = U" +
					".ID LEFT JOIN PF_TEMPO_RUNTIME_RESOURCE P ON T.PARENT_ID = P.ID " +
					") " +
					"WHERE T.TYPE = 'scene' OR T.TYPE = 'report' OR T.TYPE = 'freedom' " +
					"UNION " +
					" SELECT T.ID AS id, T.FOLDERID AS folderid, " +
					" R.NAME AS name, T.TYPE AS type, T.PARENT_ID AS parentid, UI.USER_NAME AS authorcode, " +
					"T.CODE AS code, T.CREATETIME AS createtime,R.has_resourceTree AS hasResourceTree,T.COVER AS cover, " +
					" U.NAME AS authorname, " +
					" concat(P.NAME, '') AS parentname, T.SORT AS sort, " +
					" R.TARGETIDS AS targetIds " +
					" FROM (PF_TEMPO_ACHIEVE_RESOURCE T " +
					" INNER JOIN (SELECT " +
					" CASE " +
					" WHEN RR.CODE IS NULL OR RR.CODE='' THEN " +
					" RR.ID  " +
					" ELSE " +
					" RR.CODE END AS CODE, RR.NAME,RR.has_resourceTree, RR.AUTHOR, RR.TARGETIDS " +
					" from PF_TEMPO_RUNTIME_RESOURCE RR WHERE (RR.DEVICE = 'desktop' OR RR.DEVICE IS NULL OR RR" +
					".DEVICE " +
					"='') " +
					" AND ( rr.rootorgid=? or rr.rootorgid is null)) R ON " +
					"T.CODE = R.CODE LEFT JOIN PF_USER_INFO UI ON R.AUTHOR = UI.ID LEFT JOIN PF_ORG_USER U ON UI.USER_ID = U" +
					".ID LEFT JOIN PF_TEMPO_PROJECT P ON T.PARENT_ID = P.ID " +
					") " +
					"WHERE T.TYPE = 'visual' ";

	/**
	 * 开启审批时，获取APPROVESTATUS = 2的元数据
	 */
	private static final String QUERYALLINFO_BY_ORGID_APPROVE =
			"SELECT T.ID AS id, T.FOLDERID AS folderid, " +
					" R.NAME AS name, T.TYPE AS type, T.PARENT_ID AS parentid, UI.USER_NAME AS authorcode, " +
					"T.CODE AS code, T.CREATETIME AS createtime,R.has_resourceTree AS hasResourceTree,T.COVER AS cover, " +
					" U.NAME AS authorname, P.NAME AS parentname, T.SORT AS sort, " +
					" R.TARGETIDS AS targetIds " +
					" FROM (PF_TEMPO_ACHIEVE_RESOURCE T " +
					" INNER JOIN (SELECT " +
					" CASE " +
					" WHEN RR.CODE IS NULL OR RR.CODE='' THEN " +
					" RR.ID  " +
					" ELSE " +
					" RR.CODE END AS CODE, RR.NAME,RR.has_resourceTree, RR.AUTHOR, RR.TARGETIDS " +
					" from PF_TEMPO_RUNTIME_RESOURCE RR WHERE (RR.DEVICE = 'desktop' OR RR.DEVICE IS NULL OR RR" +
					".DEVICE ='') AND RR.APPROVESTATUS = '2' " +
					" AND ( rr.rootorgid=? or rr.rootorgid is null)) R ON " +
					"T.CODE = R.CODE LEFT JOIN PF_USER_INFO UI ON R.AUTHOR = UI.ID LEFT JOIN PF_ORG_USER U ON UI.USER_ID = U" +
					".ID LEFT JOIN PF_TEMPO_RUNTIME_RESOURCE P ON T.PARENT_ID = P.ID " +
					") " +
					"WHERE T.TYPE = 'scene' OR T.TYPE = 'report' OR T.TYPE = 'freedom' " +
					"UNION " +
					" SELECT T.ID AS id, T.FOLDERID AS folderid, " +
					" R.NAME AS name, T.TYPE AS type, T.PARENT_ID AS parentid, UI.USER_NAME AS authorcode, " +
					"T.CODE AS code, T.CREATETIME AS createtime,R.has_resourceTree AS hasResourceTree,T.COVER AS cover, " +
					" U.NAME AS authorname, P.NAME AS parentname, T.SORT AS sort, " +
					" R.TARGETIDS AS targetIds " +
					" FROM (PF_TEMPO_ACHIEVE_RESOURCE T " +
					" INNER JOIN (SELECT " +
					" CASE " +
					" WHEN RR.CODE IS NULL OR RR.CODE='' THEN " +
					" RR.ID  " +
					" ELSE " +
					" RR.CODE END AS CODE, RR.NAME,RR.has_resourceTree, RR.AUTHOR, RR.TARGETIDS " +
					" from PF_TEMPO_RUNTIME_RESOURCE RR WHERE (RR.DEVICE = 'desktop' OR RR.DEVICE IS NULL OR RR" +
					".DEVICE ='') AND RR.APPROVESTATUS = '2' " +
					" AND ( rr.rootorgid=? or rr.rootorgid is null)) R ON " +
					"T.CODE = R.CODE LEFT JOIN PF_USER_INFO UI ON R.AUTHOR = UI.ID LEFT JOIN PF_ORG_USER U ON UI.USER_ID = U" +
					".ID LEFT JOIN PF_TEMPO_PROJECT P ON T.PARENT_ID = P.ID " +
					") " +
					"WHERE T.TYPE = 'visual' ";

	/**
	 * Each DAO field is typed to the entity or bean its query returns, so a query must be run
	 * through the field whose entity it names.
	 */
	@Autowired
	private IBaseDao<ClassifyInfo, String> basedao;

	/**
	 * Runs GET_URL_BY_USERID and returns TempoAssign entities.
	 */
	@Autowired
	private IBaseDao<TempoAssign, String> basedao1;

	/**
	 * Runs LIST_RESOURCE_BY_SUBSCRIBE and returns RuntimeResource entities.
	 */
	@Autowired
	private IBaseDao<RuntimeResource, Long> basedao2;

	/**
	 * Runs GET_ORG_USER for a single OrgUser.
	 */
	@Autowired
	private IBaseDao<OrgUser, Long> basedao3;

	/**
	 * Runs every native SQL constant and maps the rows onto ClassifyInfoResource, using the column
	 * aliases.
	 */
	@Autowired
	private IBaseDao<ClassifyInfoResource, Long> basedao4;

	@Override
	public List<TempoAssign> getUrlByUserId(String userId, String code) {
		// userId fills the role-membership placeholder and code fills the department placeholder.
		// Swapping them matches the wrong columns.
		return basedao1.list(GET_URL_BY_USERID, new Object[]{userId,code});
	}

	/**
	 * Returns runtime resources the user has subscribed to or collected. A subscription row's code
	 * may match either the resource's code or its id, and at least one of the two flags must be 1.
	 */
	@Override
	public List<RuntimeResource> getSubCollect(String userId) {
		return basedao2.list(LIST_RESOURCE_BY_SUBSCRIBE, new Object[]{userId});
	}

	/**
	 * Despite the parameter name, the value is matched against User.userName by GET_ORG_USER.
	 */
	@Override
	public OrgUser getOrgUser(String userId) {
		return basedao3.get(GET_ORG_USER, new Object[]{userId});
	}
	
	/**
	 * Lists all desktop achieve resources with no organisation filter. The unfiltered query is the
	 * default and is replaced on each call while approval is enabled.
	 */
	@Override
	public List<ClassifyInfoResource> listClassifyInfoResource() {
		String sql = QUERYALLINFO;

		// 开启审批时，获取APPROVESTATUS = 2的元数据
		if (BusinessAudit.isEnableApprove(1)) {
			// Same result shape as QUERYALLINFO, but only runtime resources with APPROVESTATUS '2'
			// are joined. Achieve rows whose resource is not in that status are dropped.
			sql = QUERYALLINFO_APPROVE;
		}
		// QUERYALLINFO and its approval variant have no placeholders, so the parameter array is
		// empty.
		List<ClassifyInfoResource> info = basedao4.findByNativeSQLToBeanAuto(sql, new Object[] {}, ClassifyInfoResource.class);
		return info;
	}

	/**
	 * Lists resources visible to one root organisation, including resources that have no
	 * organisation. The organisation query is replaced by its approval variant on each call while
	 * BusinessAudit.isEnableApprove(1) returns true.
	 */
	@Override
	public List<ClassifyInfoResource> listClassifyInfoResource(String orgId) {
		String sql = QUERYALLINFO_BY_ORGID;

		// 开启审批时，获取APPROVESTATUS = 2的元数据
		if (BusinessAudit.isEnableApprove(1)) {
			sql = QUERYALLINFO_BY_ORGID_APPROVE;
		}

		// orgId is passed twice because each UNION branch has its own rootorgid placeholder. Both
		// query variants have exactly two placeholders.
		List<ClassifyInfoResource> info = basedao4.findByNativeSQLToBeanAuto(sql, new Object[] { orgId,orgId },
				ClassifyInfoResource.class);
		return info;
	}

	@Override
	public List<ClassifyInfoResource> listSubCollect(String userId) {
		// QUERY_RESOURCE_BY_SUBSCRIBE has one user-id placeholder in each UNION branch, so userId
		// is bound twice. Only resources the user has subscribed to or collected are returned,
		// under the same column aliases as the unfiltered listing.
		List<ClassifyInfoResource> info = basedao4.findByNativeSQLToBeanAuto(QUERY_RESOURCE_BY_SUBSCRIBE,
				new Object[] { userId,userId }, ClassifyInfoResource.class);
		return info;
	}

	@Override
	public List<ClassifyInfoResource> listSubCollect(String userId, String rootOrgId) {
		// Placeholders alternate per branch: rootorgid in the inner select, then the user id in
		// the EXISTS clause. That gives the order rootOrgId, userId, rootOrgId, userId, and
		// reordering the array binds the organisation id to the user filter. Resources with a null
		// rootorgid are kept for any organisation.
		List<ClassifyInfoResource> info = basedao4.findByNativeSQLToBeanAuto(QUERY_RESOURCE_BY_SUBSCRIBE_ROOTORGID,
				new Object[] { rootOrgId,userId,rootOrgId,userId}, ClassifyInfoResource.class);
		return info;
	}

}
