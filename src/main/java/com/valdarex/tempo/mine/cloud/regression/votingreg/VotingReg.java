/*
 * Serves an HTTP endpoint at votingreg/tree that returns the inherited tree lookup for the
 * votingreg type key, written directly as the response body.
 */
package com.valdarex.tempo.mine.cloud.regression.votingreg;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.com.meritdata.tempo.mine.cloud.autobase.AutoBaseXml;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("votingreg")
public class VotingReg extends AutoBaseXml {
  private final static Logger LOGGER = Logger.getLogger(VotingReg.class);
  /**
   * Type key handed to the inherited tree lookup; it is separate from the class-level mapping
   * path, so changing one does not change the other.
   */
  String AUTOTYPE = "votingreg";

  @RequestMapping("/tree")
  @ResponseBody
  public List<Map<String, Object>> tree() {
    return super.tree(AUTOTYPE);
  }
}
