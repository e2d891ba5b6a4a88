package com.drasano.emojipopxmashk.notification;

/** What GameActivity hands the bound NotifyService: where a hint's tap leads, and the question. */
interface IRemoteService {
    void setResultComponent(String packageName, String className);
    int getPid();
    void setQuiz(String json);
}
