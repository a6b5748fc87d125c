#!/bin/sh
# PowerINSIGHT export of the results named by the session
powerinsight.sh -export car.pins
