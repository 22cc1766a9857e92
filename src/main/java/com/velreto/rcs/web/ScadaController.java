package com.velreto.rcs.web;

import io.swagger.v3.oas.annotations.tags.Tag;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 *  SCADA 接口
 *
 */
@Tag(name = "SCADA接口", description = "SCADA接口")
@RestController
@RequestMapping("rcs/api/v1/scada")
public class ScadaController {

}
