package com.velreto.rcs.domain.upstream.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.velreto.rcs.domain.upstream.dto.req.ChuteReqDto;
import com.velreto.rcs.domain.upstream.dto.req.ChuteStateReqDto;
import com.velreto.rcs.domain.upstream.dto.req.EquipmentStateReportDto;
import com.velreto.rcs.domain.upstream.dto.req.LoginReqDto;
import com.velreto.rcs.domain.upstream.dto.req.OcrReqDto;
import com.velreto.rcs.domain.upstream.dto.req.ParcelSetReqDto;
import com.velreto.rcs.domain.upstream.dto.req.SortReportReqDto;
import com.velreto.rcs.domain.upstream.dto.res.ChuteResDto;
import com.velreto.rcs.domain.upstream.dto.res.ChuteStateDto;
import com.velreto.rcs.domain.upstream.dto.res.LoginResDto;
import com.velreto.rcs.domain.upstream.dto.res.OcrResDto;
import com.velreto.rcs.domain.upstream.dto.res.SortConfigResDto;
import com.velreto.rcs.domain.upstream.dto.res.UpstreamResDto;

import java.util.List;

/**
 * 请求上层服务接口，定义与上层系统交互的接口。
 */
public interface RequestUpstreamService {

    /**
     * 获取分拣配置
     * 请求上层系统获取分拣配置信息。
     *
     * @return 上层返回的分拣配置信息 DTO（包装请求结果）
     */
    UpstreamResDto<SortConfigResDto> getSortConfig();

    /**
     * 向上层请求目的地信息（格口）
     *
     * @param chuteReqDto 目的地请求体
     * @return 上层返回的目标格口信息
     */
    UpstreamResDto<ChuteResDto> chuteRequest(ChuteReqDto chuteReqDto);

    /**
     * 分拣结果回传
     * 将分拣结果回报给上层系统。
     *
     * @param sortReportReqDto 分拣结果数据
     * @return 上层处理结果
     */
    UpstreamResDto<Boolean> sortReport(SortReportReqDto sortReportReqDto);

    /**
     * 格口状态变更通知
     * 当格口状态发生变化时，通知上层系统。
     *
     * @param chuteStateReqDto 格口状态变更信息
     * @return 上层响应结果
     */
    UpstreamResDto<Boolean> chuteStateReport(ChuteStateReqDto chuteStateReqDto);

    /**
     * 集包请求
     *
     * @param parcelSetReqDto 集包请求体
     * @return 上层处理结果
     */
    UpstreamResDto<Boolean> parcelSet(ParcelSetReqDto parcelSetReqDto);

    /**
     * OCR运单识别请求
     * 将OCR识别结果提交给上层。
     *
     * @param ocrReqDto 包含OCR识别结果的请求
     * @return 上层返回的识别结果
     */
    OcrResDto ocr(List<OcrReqDto> ocrReqDto);

    /**
     * 设备状态变更上报
     * 设备状态变化时，通知上层系统。
     *
     * @param equipmentStateReportDto 设备状态信息
     * @return 上层响应结果
     */
    UpstreamResDto<Boolean> equipmentStateChangeReport(EquipmentStateReportDto equipmentStateReportDto);

    /**
     * 格口状态同步
     *
     * @return 上层返回的格口状态列表
     */
    UpstreamResDto<List<ChuteStateDto>> chuteStateSync();

    /**
     * 登录检查
     * @param loginReqDto 登录请求参数
     * @return 登录结果
     */
    UpstreamResDto<LoginResDto> login(LoginReqDto loginReqDto);

    /**
     * 提交登出请求到上层
     *
     * @param cookie 登录返回的会话 cookie
     * @return 上层返回信息
     */
    UpstreamResDto<Void> logout(String cookie);

    /**
     * 菜单请求
     * @param cookie 登录返回的会话 cookie
     * @return 响应结果，字段list为JSON数组，每项含menuName与menuUrl
     */
    UpstreamResDto<List<JsonNode>> menu(String cookie);

}
