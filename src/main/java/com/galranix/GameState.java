package com.galranix;

/** 游戏房间阶段枚举。 */
public enum GameState {
    WAITING,        // 等待玩家
    COUNTDOWN,      // 开局倒计时
    SIDE_CHOOSE,    // 选边阶段
    SIDE_PICK,      // 选出获胜队后，选方进攻或防守
    /**
     * The only phase in which deaths cost lives and respawn timers keep running.
     */
    ROUND_RUNNING,  // 正在进行某轮
    ROUND_END,      // 某轮结束
    FINISHED        // 游戏结束
}
