package com.valdarex.tempo.datasource.model.achieveclassify.service.impl;

import com.valdarex.tempo.datasource.model.achieveclassify.service.IClassifyInfoService;

import org.springframework.stereotype.Service;

@Service
public class ClassifyInfoService implements IClassifyInfoService {
}
