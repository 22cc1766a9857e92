/*
 * Declares the chute service contract on MyBatis-Plus IService, so it provides generic CRUD and
 * count queries along with paging, lock and unlock by chute id, group listing, and setting or
 * lifting the full states; the container-full pair takes an id while the chute-full pair takes an
 * entity.
 */
package com.velreto.rcs.domain.chute.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.IService;
import com.velreto.rcs.domain.chute.entity.ChuteEntity;
import com.velreto.rcs.domain.chute.entity.ChuteGroupEntity;
import com.velreto.rcs.domain.upstream.dto.res.UpstreamResDto;
import com.velreto.rcs.framework.web.Query;

import java.util.List;

public interface ChuteService extends IService<ChuteEntity> {
  /**
   * 分页查询
   *
   * @param query 查询条件
   * @return 分页
   */
  IPage<ChuteEntity> findPage(Query<ChuteEntity> query);

  UpstreamResDto<Void> lock(Long chuteId);

  UpstreamResDto<Void> unlock(Long chuteId);

  void containerFull(Long id);

  List<ChuteGroupEntity> listChuteGroup();

  void containerFullLift(Long id);

  void chuteFull(ChuteEntity chuteEntity);

  void chuteFullLift(ChuteEntity chuteEntity);
}
