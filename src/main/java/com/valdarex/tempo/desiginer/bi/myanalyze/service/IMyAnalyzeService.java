/*
 * Declares the service operations for "my analyze" resources: copying a published scene into a
 * user's own analysis, listing a user's analyses and an organization's shares, looking up and
 * renaming resources, and deleting resources, their images and data models by visual id.
 */
package com.valdarex.tempo.desiginer.bi.myanalyze.service;

import com.valdarex.tempo.resource.model.TempoResource;
import com.valdarex.tempo.user.model.User;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

public interface IMyAnalyzeService {

    /**
     * Returns the saved copy of the scene, or null when no runtime resource has the given code.
     */
    public TempoResource saveAsMyAnalyze(final String code, final HttpServletRequest request);

    public List<TempoResource> listMyAnalyze(final String userId, final String rootOrgId);

    public TempoResource queryResource(final String id);

    public String getProjectId(final String visualId);

    public List<TempoResource> listMyShare(final String rootOrgId);

    public void removeImageByVisualId(final String visualId);

    public void removeDataModelByVisualId(final String visualId);

    public void removeReourceById(final String visualId);

    public void removeReourceByCodeDevice(final String code, final String device);

    public TempoResource getResourceById(final String visualId);

    public boolean updateName(final String id, final String name);

    /**
     * Returns existing names related to oldName for the given user, which the implementation uses
     * to find an unused copy name.
     */
    public List<String> listSimilarName(final User user, final String oldName);

}
