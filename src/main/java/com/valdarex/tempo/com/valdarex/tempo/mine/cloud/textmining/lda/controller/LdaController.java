/*
 * Spring MVC controller with one POST endpoint under the lda path. It reads three request
 * parameters and hands them to LdaModelOp.editLdaModel, returning no body.
 */
package com.valdarex.tempo.com.valdarex.tempo.mine.cloud.textmining.lda.controller;

import com.valdarex.tempo.mine.cloud.textmining.lda.model.LdaModelOp;

import java.util.Map;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("lda")
public class LdaController {
	/** 
	 * 方法描述：更新LDA模型
	 */
	@RequestMapping(value = "updateTmldaModel", method = RequestMethod.POST)
	public @ResponseBody void updateTmldaModel(@RequestParam Map<String, Object> params) throws Exception {
		// An absent parameter yields null, which is passed on unchecked.
		String modelSaveRootPath=(String) params.get("modelSaveRootPath");
		String tmldaModelInfo=(String) params.get("tmldaModelInfo");
		String preModelSaveRootPath=(String) params.get("preModelSaveRootPath");
		// The argument order differs from the read order: previous root path, then new root path,
		// then model info.
		LdaModelOp.editLdaModel(preModelSaveRootPath, modelSaveRootPath, tmldaModelInfo);
	}
}
