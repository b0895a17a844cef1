/*
 * Updates to one given package by filling the response with a successful status and just that
 * package, then runs the inherited go2 step on the executor.
 */
package com.pelnoro.media_unit.objects;

import com.pelnoro.media_unit.enums.PLServerStatusConstants;

import java.util.ArrayList;

public class PLManualUpdateJob extends PLUpdateJob {

  private PLUpdateAppPackage app;

  public PLManualUpdateJob(PLUpdateAppPackage app) {
    this.app = app;
  }

  @Override
  public void go1() {
    this.data = new PLUpdateAppsJob.Response();
    this.data.status = PLServerStatusConstants.SUCCESS;
    this.data.packages = new ArrayList<>();
    this.data.packages.add(this.app);

    getExecutor().execute(() -> go2());
  }
}
