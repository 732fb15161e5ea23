/*
 * Spring MVC controller under the "exampleData" path with two POST endpoints whose form fields are
 * gathered into one map. readCol hands those fields to the example-data service, which parses a
 * named example file. listFiles returns the names of the files found in the example directory.
 * Both endpoints send the service's result back as the response body.
 */
package com.valdarex.tempo.mine.cloud.io.exampledata.controller;

import com.valdarex.tempo.mine.cloud.io.exampledata.service.IExampleDataService;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("exampleData")
public class ExampleDataController
{
    /**
     * Injected by Spring; both endpoints depend on it.
     */
    @Autowired
    private IExampleDataService exampleDataService;
    
    /**
     * 获取数据文件
     * 
     * @param params 参数
     * @return
     */
    @RequestMapping(value = "/readCol", method = RequestMethod.POST)
    public @ResponseBody
    Map<String, Object> listRelationGrid(@RequestParam Map<String, Object> params)
    {
        // Returns null without calling the service when no parameter map is bound.
        if (params != null)
        {
            // The service returns null if parsing throws, so the body can be empty here as well.
            return exampleDataService.readCol(params);
        }
        return null;
    }

    /**
     * 获取示例数据目录下的数据文件
     * 
     * @param params 参数
     * @return
     */
    @RequestMapping(value = "/listFiles", method = RequestMethod.POST)
    public @ResponseBody
    List<String> listFiles(@RequestParam Map<String, Object> params)
    {
  
        // The service builds the directory path itself and ignores params.
        List<String> list = exampleDataService.listFiles(params);
        return list;
    }

}
