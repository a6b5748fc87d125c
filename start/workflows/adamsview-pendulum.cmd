! Stand-in Adams/View model (the format of stubs/bin/adams): a pendulum, its angle measure and the tip request
model create model_name = PENDULUM
variable create variable_name = .PENDULUM.length real_value = 1.5 range = 0.5, 3.0 delta_type = relative &
   comments = "length of the rod in m"
variable create variable_name = .PENDULUM.amplitude real_value = 0.2
variable create variable_name = .PENDULUM.masses real_value = 1.0, 2.0, 3.0
measure create function measure_name = .PENDULUM.angle function = "amplitude*cos(sqrt(9.81/length)*time)"
request create request_name = .PENDULUM.tip comments = "tip of the rod" &
   X = "length*sin(angle)" Y = "-length*cos(angle)" M = "sum(masses)*9.81*length*(1-cos(angle))"
