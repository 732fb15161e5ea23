/*
 * Handles requests to readAPI/getUser by returning the user name of the User stored in the
 * caller's HTTP session as the response body.
 */
package com.valdarex.tempo.mine.cloud.io.readapi.insight;

import com.valdarex.tempo.user.model.User;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value="readAPI")
public class readAPIController {
	@ResponseBody
    @RequestMapping(value = "/getUser")
    public String getUser(HttpServletRequest request){
    	// Requires an earlier step to have stored a User under "userInfo" in this session.
    	User user = (User) request.getSession().getAttribute("userInfo");
    	return user.getUserName();
    }
}
