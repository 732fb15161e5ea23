/*
 * Maps the /webapi/cache path and injects a subscription-sending service, but declares no handler
 * methods of its own.
 */
package com.valdarex.tempo.webapi.controller;

import com.valdarex.tempo.portal.service.impl.SendSubscribeService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/webapi/cache")
public class TempoCacheApiController {

	@Autowired
	private SendSubscribeService sendSubscribeService;
}
