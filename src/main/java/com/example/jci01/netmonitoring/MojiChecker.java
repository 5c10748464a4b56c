package com.example.jci01.netmonitoring;

/**
 * AsyncTaskJisatu が生成するだけで、何も呼ばない空のクラス
 */
public class MojiChecker
{
}
