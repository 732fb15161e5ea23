/*
 * Handles favourite and subscription requests for the user stored under userInfo in the session.
 * The methods that save a model overwrite its userId with that user's id, so the owner comes from
 * the session rather than from the request body. Without a session user, the save and lookup
 * handlers return false or null.
 */
package com.valdarex.tempo.portal.controller;

import com.valdarex.tempo.annotation.RequestJsonParam;
import com.valdarex.tempo.mail.manager.service.IMailService;
import com.valdarex.tempo.portal.model.SubscribeModel;
import com.valdarex.tempo.portal.service.ISendSubscribeService;
import com.valdarex.tempo.portal.service.ISubscribeService;
import com.valdarex.tempo.user.model.User;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 收藏,订阅控制器
 *
 */
@RequestMapping("/subscribe")
@Controller
public class SubscribeController {

	@Autowired
	private IMailService mailService;
	
	@Autowired
	private ISubscribeService subscribeService;
	
	@Autowired
	private ISendSubscribeService sendSubscribeService;
	
    /**
     * Returns true once save has been called, and false only when there is no session user.
     */
    @RequestMapping(value="/subscribe",method= RequestMethod.POST)
    @ResponseBody
    public boolean subscribe(@RequestJsonParam SubscribeModel subscribe, HttpServletRequest request){
        HttpSession session = request.getSession();
        User user = (User)session.getAttribute("userInfo");
        if(user == null){
        	return false ;
        }
        subscribe.setUserId(user.getUserId());
        subscribeService.save(subscribe);
        return true;
    }

    /**
     * Same save as subscribe, but returns the very instance passed to save with its userId set, or
     * null without a session user.
     */
    @RequestMapping(value="/saveOrUpdate",method= RequestMethod.POST)
    @ResponseBody
    public SubscribeModel saveOrUpdate(@RequestJsonParam SubscribeModel subscribe, HttpServletRequest request){
        HttpSession session = request.getSession();
        User user = (User)session.getAttribute("userInfo");
        if(user == null){
        	return null ;
        }
        subscribe.setUserId(user.getUserId());
        subscribeService.save(subscribe);
        return subscribe;
    }

    /**
     * Has no request mapping of its own, so it is called as a plain method. It requires userInfo
     * in the session, because the user id is read directly.
     */
    public List<SubscribeModel> listSubscribe(HttpServletRequest request) {
        HttpSession session = request.getSession();
        User user = (User)session.getAttribute("userInfo");
        return subscribeService.listByUserId(user.getUserId());
    }

    @RequestMapping(value="/listCollect",method= RequestMethod.POST)
    @ResponseBody
    public List<SubscribeModel> listCollect(HttpServletRequest request) {
        HttpSession session = request.getSession();
        User user = (User)session.getAttribute("userInfo");
        return subscribeService.listCollectByUserId(user.getUserId());
    }
    @RequestMapping(value="/searchBycode",method= RequestMethod.POST)
    @ResponseBody
    public SubscribeModel searchBycode(@RequestParam String code,HttpServletRequest request) {
    	// getSession() creates a session if none exists, so in practice the check that decides is
    	// the userInfo attribute.
    	if(request == null || request.getSession() == null || request.getSession().getAttribute("userInfo") == null){
        	return null ;
        }
        HttpSession session = request.getSession();
        User user = (User)session.getAttribute("userInfo");
        return subscribeService.searchBycode(code,user.getUserId());
    }
    
    @RequestMapping(value="/subscribeBycode",method= RequestMethod.POST)
    @ResponseBody
    public boolean subscribeBycode(@RequestParam String code, @RequestParam String isSubOrCollect,@RequestParam String value,@RequestParam String type,HttpServletRequest request) {
    	if(request == null || request.getSession() == null || request.getSession().getAttribute("userInfo") == null){
        	return false ;
        }
        HttpSession session = request.getSession();
        User user = (User)session.getAttribute("userInfo");
        // The service takes the user id before type, which differs from the order of the request
        // parameters.
        subscribeService.saveSubscribeBycode(code,isSubOrCollect,value,user.getUserId() ,type);
        return true ;
    }
    
}
