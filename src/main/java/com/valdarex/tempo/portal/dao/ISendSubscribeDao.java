/*
 * Declares read-only lookups over subscriptions, their resources and the user records tied to
 * them, with each query taking one subscription id, several ids or none.
 */
package com.valdarex.tempo.portal.dao;

import com.valdarex.tempo.portal.model.SubResourceModel;
import com.valdarex.tempo.portal.model.SubUserInfoModel;
import com.valdarex.tempo.portal.model.SubscribeModel;

import java.util.List;

public interface ISendSubscribeDao {

    List<SubscribeModel> listSub();

    List<SubResourceModel> listSubRes(String subscribeId);

    /**
     * Takes a list so the user records for several subscriptions come back in one call.
     */
    List<SubUserInfoModel> listSubUserInfo(List<String> subscribeId);

    List<SubResourceModel> listDistinctSubscribeRes();

    List<SubUserInfoModel> listUserInfoBySubscribeId(String subscribeId);
}
