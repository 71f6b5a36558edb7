[playlist]
NumberOfEntries=1
File1=http://127.0.0.1/stream/live.m3u8?source=TS-brandedApp
Title1=Sample Station Live
Length1=-1
Version=2
