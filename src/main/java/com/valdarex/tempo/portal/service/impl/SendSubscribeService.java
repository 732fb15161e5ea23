package com.valdarex.tempo.portal.service.impl;

import com.valdarex.tempo.portal.service.ISendSubscribeService;

import org.springframework.stereotype.Service;

@Service("sendSubscribeService")
public class SendSubscribeService implements ISendSubscribeService {
}
